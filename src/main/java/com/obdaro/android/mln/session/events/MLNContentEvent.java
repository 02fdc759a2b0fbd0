/*
 * An MLN event that also exposes the link of the content it concerns.
 */
package com.obdaro.android.mln.session.events;

public interface MLNContentEvent extends MLNEvent {
    String getContentLink();
}
