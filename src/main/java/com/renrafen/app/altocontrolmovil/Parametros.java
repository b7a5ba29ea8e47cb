/*
 * Tab container for the settings screens. Each tab hosts its own activity, launched through an
 * Intent: general, printing and thermal settings. The POS tab is added only when NoEstoyEnPDV is
 * true, but that flag compares the literal "Caja" with itself, so it is always false and the POS
 * tab never appears. The "General" tab is selected first, and then every tab header is resized to
 * fit its text.
 */
package com.renrafen.app.altocontrolmovil;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

public class Parametros extends TabActivity implements TabHost.OnTabChangeListener {

	private TabHost mTabHost;
	private String lastTabID;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		mTabHost = getTabHost();
		mTabHost.addTab(mTabHost.newTabSpec("General").setIndicator("General").setContent(new Intent(this, Parametros_General.class)));
		mTabHost.addTab(mTabHost.newTabSpec("Impresión").setIndicator("Impresión").setContent(new Intent(this, Parametros_Impresion.class)));
		mTabHost.addTab(mTabHost.newTabSpec("Termico").setIndicator("Termico").setContent(new Intent(this, Parametros_Termico.class)));

		boolean NoEstoyEnPDV = !"Caja".equalsIgnoreCase("Caja");

		if (NoEstoyEnPDV) {

			mTabHost.addTab(mTabHost.newTabSpec("POS").setIndicator("POS").setContent(new Intent(this, Parametros_ConfiguracionPOS.class)));
		}

		mTabHost.setCurrentTabByTag("General");
		mTabHost.setOnTabChangedListener(this);

		lastTabID = mTabHost.getCurrentTabTag();

		TabWidget tabWidget = mTabHost.getTabWidget();

		// This runs after all tabs are added, so every header is widened to wrap its content. Each
		// title may then use two lines at size 14 instead of being cut with an ellipsis.
		for (int i = 0; i < tabWidget.getChildCount(); i++) {

			View tabView = tabWidget.getChildAt(i);

			tabView.getLayoutParams().width = RelativeLayout.LayoutParams.WRAP_CONTENT;
			tabView.requestLayout();

			TextView tv = (TextView) tabView.findViewById(android.R.id.title);

			if (tv != null) {

				tv.setSingleLine(false);
				tv.setEllipsize(null);
				tv.setMaxLines(2);
				tv.setTextSize(14);

			}

		}

	}

	public static Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
		}
	};

	@Override
	protected void onDestroy() {

		super.onDestroy();
		finish();

	}

	@Override
	public void onTabChanged(String tabId) {
	}

}
