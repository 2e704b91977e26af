/*
 * Callback that makeButton invokes with the tapped view once its delay ends.
 */
package com.branebex.entrix.ui;

import android.view.View;

public interface UIClickListener {
	void onClick(View v);
}
