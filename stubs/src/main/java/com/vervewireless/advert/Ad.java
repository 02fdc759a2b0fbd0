// Stand-in for the rest of the Verve ad SDK (com.vervewireless.advert): a received ad.
package com.vervewireless.advert;

public interface Ad {
}
