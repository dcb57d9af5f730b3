/*
 * Stand-in for outside code: the nend mediation adapter for AdMob. The app only names it as the
 * key of its network extras, with InterstitialType.TYPE_VIDEO under "key_interstitial_type";
 * no nend ads are served here.
 */
package com.google.ads.mediation.nend;

import com.google.android.gms.ads.mediation.MediationAdapter;

public class NendAdapter implements MediationAdapter {
    public enum InterstitialType { TYPE_VIDEO }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }
}
