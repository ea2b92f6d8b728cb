/*
 * Hands the widget's collection requests to a WidgetRemoteViewsFactory built from the application
 * context and the request intent.
 */
package com.dorvefen.dialerlockscreen.widget1;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class ContactService extends RemoteViewsService {
	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		return new WidgetRemoteViewsFactory(this.getApplicationContext(), intent);
	}
}
