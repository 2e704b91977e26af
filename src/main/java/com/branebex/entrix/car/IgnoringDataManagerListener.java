/*
 * Implements WSRESTDataManagerListener with an onError that does nothing, discarding every error.
 */
package com.branebex.entrix.car;

import com.branebex.entrix.data.WSRESTDataManager;

class IgnoringDataManagerListener implements WSRESTDataManager.WSRESTDataManagerListener {
    @Override
    public void onError(int error, String ex) {
    }
}
