package net.obdefen.myojiSengoku2;

/**
 * Kamon (crest) charm chooser, started by HowToUseOmamoriFragment with kamonId and myojiKanji.
 * The only crests and crest screens in the game are the warlord charm's (its crest box
 * kamonImageView, the crests sengoku_omamori/busho_NN.png), so this is that chooser: the
 * surname, the crests, the charm designs and the history button, leading into
 * SengokuOmamoriPreviewFragment and SengokuOmamoriCreatedFragment. The game has no crest ids,
 * so kamonId is not used.
 */
public class KamonOmamoriSelectFragment extends SengokuOmamoriSelectFragment {
    public KamonOmamoriSelectFragment() {
    }
}
