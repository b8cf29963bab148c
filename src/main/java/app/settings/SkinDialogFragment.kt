package app.settings

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import jp.co.gartalio.batterybarwidget.R

class SkinDialogFragment : ConfirmDialogFragment(),
    SkinAdapter.OnSkinSelectedListener {

    interface SkinPickedCallback {
        fun onSkinPicked(skinCode: String)
    }

    @JvmField
    var listener: SkinPickedCallback? = null

    override fun onSkinSelected(skinCode: String) {
        // listener must be set before a skin can be picked; if it is null, !! throws.
        listener!!.onSkinPicked(skinCode)
        i0(false, false)
    }

    @SuppressLint("InflateParams")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // 引数取得
        val currentSkinCode: String? = if (u?.containsKey("skinCode")!! && u != null) {
            // Without a "skinCode" argument this is null, and the !! below then throws, so the
            // argument is required.
            u?.getString("skinCode")
        } else {
            null
        }

        // ビュー作成
        @SuppressLint("InflateParams") val view =
            View.inflate(k(), R.layout.view_dialog_skin, null)
        // リスト設定
        val recyclerView = view.findViewById<RecyclerView>(R.id.list)
        recyclerView.layoutManager = LinearLayoutManager(k())
        (recyclerView.itemAnimator as SimpleItemAnimator).g = false
        // Passing this as the listener routes each selection back to onSkinSelected.
        val skinAdapter = SkinAdapter(Y(), this, currentSkinCode!!)
        recyclerView.adapter = skinAdapter

        // ダイアログ作成
        val builder = AlertDialog.Builder(Y(), R.style.AppThemeAlertDialog)
        builder.setView(view)

        // ボタン設定
        if (u?.containsKey("positiveButtonLabel")!!) {
            // The positive button is added only when a "positiveButtonLabel" argument is present.
            builder.setPositiveButton(
                if (u != null) u?.getString("positiveButtonLabel") else null,
                positiveListener
            )
        }
        n0 = false
        if (s0 != null) {
            s0?.setCancelable(false)
        }
        val dialog = builder.create()
        val window = dialog.window
        // A dim amount of 0 leaves the screen behind the dialog undimmed.
        window!!.setDimAmount(0f)
        dialog.show()
        return dialog
    }
}
