// Stand-in for the rest of the Verve ad SDK (com.vervewireless.advert): a full-screen ad.
package com.vervewireless.advert;

public class InterstitialAd {
}
