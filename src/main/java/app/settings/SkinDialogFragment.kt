/*
 * Shows a non-cancelable dialog that lists skins in a RecyclerView backed by SkinAdapter. The
 * fragment is the adapter's selection listener: a tap passes the skin code to listener and
 * dismisses the dialog. It reads the "skinCode" argument to mark the current skin and the optional
 * "positiveButtonLabel" argument for the inherited positive button.
 */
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

    /**
     * listener must be assigned before a skin is tapped, or the !! throws.
     */
    override fun onSkinSelected(skinCode: String) {
        listener!!.onSkinPicked(skinCode)
        dismiss()
    }

    @SuppressLint("InflateParams")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // 引数取得
        val currentSkinCode: String? = if (arguments!!.containsKey("skinCode")) {
            arguments?.getString("skinCode")
        } else {
            null
        }

        // ビュー作成
        @SuppressLint("InflateParams") val view =
            View.inflate(context, R.layout.view_dialog_skin, null)
        // リスト設定
        val recyclerView = view.findViewById<RecyclerView>(R.id.list)
        recyclerView.layoutManager = LinearLayoutManager(context)
        (recyclerView.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        val skinAdapter = SkinAdapter(requireContext(), this, currentSkinCode!!)
        recyclerView.adapter = skinAdapter

        // ダイアログ作成
        val builder = AlertDialog.Builder(requireContext(), R.style.AppThemeAlertDialog)
        builder.setView(view)

        // ボタン設定
        if (arguments!!.containsKey("positiveButtonLabel")) {
            builder.setPositiveButton(
                arguments?.getString("positiveButtonLabel"),
                positiveListener
            )
        }
        // Back press and outside taps cannot close the dialog; it closes on a selection or the
        // button.
        isCancelable = false
        val dialog = builder.create()
        val window = dialog.window
        // A dim amount of 0 leaves the screen behind the dialog undimmed.
        window!!.setDimAmount(0f)
        dialog.show()
        return dialog
    }
}
