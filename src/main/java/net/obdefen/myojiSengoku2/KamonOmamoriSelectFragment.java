package net.obdefen.myojiSengoku2;

/**
 * Kamon charm chooser, started by HowToUseOmamoriFragment with kamonId and myojiKanji. The game has
 * no kamon designs, preview or created screen yet, so for now it offers the myoji charm designs for
 * myojiKanji and leads into MyojiOmamoriCreatedFragment (kamonId is not used). A later issue
 * completes it.
 */
public class KamonOmamoriSelectFragment extends MyojiOmamoriSelectFragment {
    public KamonOmamoriSelectFragment() {
    }
}
