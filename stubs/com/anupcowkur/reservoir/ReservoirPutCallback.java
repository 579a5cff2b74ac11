/*
 * Stand-in for the Reservoir library, which no registry serves: the callback of Reservoir.putAsync.
 */
package com.anupcowkur.reservoir;

public interface ReservoirPutCallback {

    void onSuccess();

    void onFailure(Exception e);
}
