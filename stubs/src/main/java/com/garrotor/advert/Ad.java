// Stand-in for the rest of the Verve ad SDK (com.garrotor.advert): a received ad.
package com.garrotor.advert;

public interface Ad {
}
