// Stand-in for the Google Mobile Ads SDK (AdMob), for runs and tests here: only the members this project calls.
package com.google.android.gms.ads.rewarded

/**
 * This is empty here, while the real RewardItem gives the reward's amount and type.
 */
interface RewardItem
