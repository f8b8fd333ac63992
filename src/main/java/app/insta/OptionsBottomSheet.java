/*
 * Offers two download choices and a cancel button in a bottom sheet, passing each choice to an
 * OptionsListener. The option handlers call the listener but do not dismiss the sheet themselves;
 * only cancel dismisses it here, and each dismissal is reported back through onDismiss. Views come
 * from an id-keyed cache that is emptied in onDestroyView.
 */
package app.insta;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import callbacks.OptionsListener;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.LinkedHashMap;
import java.util.Map;

import com.elrivik.kada.R;

public final class OptionsBottomSheet extends BottomSheetDialogFragment {
   public Map<Integer, View> viewCache;
   private final OptionsListener listener;

   public OptionsBottomSheet(final OptionsListener listener) {
      this.viewCache = new LinkedHashMap();
      this.listener = listener;
   }

   /**
    * The primary row maps to downloading all, and the secondary row to downloading the current
    * item.
    */
   private static final void handlePrimaryOptionClick(final OptionsBottomSheet optionsBottomSheet, final View view) {
      optionsBottomSheet.listener.onDownloadAll();
   }

   private static final void handleSecondaryOptionClick(final OptionsBottomSheet optionsBottomSheet, final View view) {
      optionsBottomSheet.listener.onDownloadCurrent();
   }

   private static final void handleCancelClick(final OptionsBottomSheet optionsBottomSheet, final View view) {
      optionsBottomSheet.dismiss();
   }

   /**
    * Returns null while no view exists or the id is missing. Nulls are not stored, so the lookup
    * is retried on the next call.
    */
   public View findCachedView(final int i) {
      final Map<Integer, View> viewCache = this.viewCache;
      View view;
      View root;
      if ((view = viewCache.get(i)) == null && (root = this.getView()) != null && (view = root.findViewById(i)) != null) {
         viewCache.put(i, view);
      }
      return view;
   }

   @Override
   public void onCreate(final Bundle bundle) {
      super.onCreate(bundle);
      // The style must be set in onCreate, before the dialog is built, for the custom sheet theme
      // to apply.
      this.setStyle(DialogFragment.STYLE_NORMAL, com.elrivik.kada.R.style.CustomBottomSheetDialogTheme);
   }

   @Override
   public View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle) {
      return layoutInflater.inflate(com.elrivik.kada.R.layout.fragment_option, viewGroup, false);
   }

   @Override
   public void onDestroyView() {
      super.onDestroyView();
      this.clearViewCache();
   }

   @Override
   public void onViewCreated(final View view, final Bundle bundle) {
      super.onViewCreated(view, bundle);
      this.findCachedView(R.id.layoutPrimaryOption).setOnClickListener(view1 -> handlePrimaryOptionClick(this, view1));
      this.findCachedView(R.id.layoutSecondaryOption).setOnClickListener(view1 -> handleSecondaryOptionClick(this, view1));
      this.findCachedView(R.id.btnCancel).setOnClickListener(view1 -> handleCancelClick(this, view1));
   }

   @Override
   public void onDismiss(final DialogInterface dialogInterface) {
      // Runs after super, so the listener hears of the dismissal once the sheet has handled it.
      // This covers cancel as well as any other way the sheet is closed.
      super.onDismiss(dialogInterface);
      this.listener.onDismiss();
   }

   public void clearViewCache() {
      this.viewCache.clear();
   }
}
