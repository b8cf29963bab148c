/*
 * Row click handler that forwards the bound item's skin name to the adapter's
 * OnSkinSelectedListener, one instance per bound row.
 */
package app.settings;

import android.view.View;

public final class SkinClickListener implements View.OnClickListener {
	public final SkinAdapter adapter;

	public final SkinAdapter.SkinItem skinItem;

	public SkinClickListener(SkinAdapter adapter, SkinAdapter.SkinItem skinItem) {
		this.adapter = adapter;
		this.skinItem = skinItem;
	}

	@Override
	public final void onClick(View view) {
		adapter.listener.onSkinSelected(skinItem.name);
	}
}
