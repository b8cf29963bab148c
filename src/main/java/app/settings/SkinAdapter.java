/*
 * Recycler adapter for choosing a bar skin from three fixed entries. Each entry is marked selected
 * when its name equals the skin given to the constructor. Each row shows a bar bitmap for that
 * skin in the default start and end colors, plus a check mark visible only on the selected entry.
 * A tap goes through SkinClickListener to the OnSkinSelectedListener with the row's skin name, and
 * the adapter itself never changes the selection.
 */
package app.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import app.tabs.BarBitmaps;

import jp.co.gartalio.batterybarwidget.R;

/**
 * スキンのリストを管理するクラス
 *
 */
public final class SkinAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	public final Context context;
	public final OnSkinSelectedListener listener;
	public List<SkinItem> items;

	public SkinAdapter(Context context, OnSkinSelectedListener listener, String skin) {
		this.context = context;
		this.listener = listener;

		// The order here fixes row positions: water is 0, jagged is 1 and thread is 2.
		this.items = new ArrayList<>();
		items.add(new SkinItem("water", skin));
		items.add(new SkinItem("jagged", skin));
		items.add(new SkinItem("thread", skin));
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.adapter_skin, parent, false);
		return new SkinViewHolder(view);
			}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		if (holder instanceof SkinViewHolder) {
			SkinItem skinItem = items == null ? null : items.get(position);
			SkinViewHolder skinViewHolder = (SkinViewHolder) holder;
			// The bitmap is drawn anew on each bind, with the same fixed arguments 50, false and
			// 120 for every skin.
			skinViewHolder.barImage.setImageBitmap(BarBitmaps.barBitmap(context, skinItem.name, 50, false, 120, ContextCompat.getColor(context, R.color.startColorDefault), ContextCompat.getColor(context, R.color.endColorDefault)));
			if (skinItem.selected) {
				skinViewHolder.checkImage.setVisibility(View.VISIBLE);
			} else {
				// INVISIBLE rather than GONE keeps the check's space, so selected and unselected
				// rows lay out alike.
				skinViewHolder.checkImage.setVisibility(View.INVISIBLE);
}
			// A fresh listener is made per bind, so a recycled row always reports the item it
			// currently shows.
			skinViewHolder.root.setOnClickListener(new SkinClickListener(this, skinItem));
		}
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	/**
	 * Receives the code of the skin that was tapped.
	 */
	public interface OnSkinSelectedListener {
		void onSkinSelected(String skin);
	}

	public static final class SkinViewHolder extends RecyclerView.ViewHolder {
		public final View root;
		public final ImageView barImage;
		public final ImageView checkImage;

		public SkinViewHolder(View itemView) {
			super(itemView);
			root = itemView;
			barImage = itemView.findViewById(R.id.adapter_bar);
			checkImage = itemView.findViewById(R.id.adapter_check);
		}
	}

	public static final class SkinItem {
		public final String name;

		public boolean selected;

		public SkinItem(String name, String skin) {
			// A null skin throws here, so the adapter constructor rejects a null current skin.
			Objects.requireNonNull(skin);
			this.name = name;
			this.selected = skin.equals(name);
}
	}
}
