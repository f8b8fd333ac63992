package app.insta;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;

import callbacks.OptionsListener;

import com.google.android.material.bottomsheet.b_2;
import com.ornach.nobobutton.NoboButton;

import java.util.LinkedHashMap;
import java.util.Map;

import res.ViewIds;

public final class OptionsBottomSheet extends b_2 {
   public Map<Integer, View> viewCache;
   private final OptionsListener listener;

   public OptionsBottomSheet(final OptionsListener listener) {
      this.viewCache = new LinkedHashMap();
      this.listener = listener;
   }

   /**
    * Option clicks do not close the sheet; the listener decides whether to dismiss it.
    */
   private static final void handlePrimaryOptionClick(final OptionsBottomSheet optionsBottomSheet, final View view) {
      optionsBottomSheet.listener.onPrimaryOption();
   }

   private static final void handleSecondaryOptionClick(final OptionsBottomSheet optionsBottomSheet, final View view) {
      optionsBottomSheet.listener.onSecondaryOption();
   }

   /**
    * Cancel only closes the sheet; the listener still gets onDismiss through the dismiss callback.
    */
   private static final void handleCancelClick(final OptionsBottomSheet optionsBottomSheet, final View view) {
      optionsBottomSheet.e2();
   }

   public View findCachedView(final int i) {
      final Map<Integer, View> viewCache = this.viewCache;
      View view;
      View f0;
      if ((view = viewCache.get(i)) == null && (f0 = this.f0()) != null && (view = f0.findViewById(i)) != null) {
         viewCache.put(i, view);
      }
      return view;
   }

   @Override
   public void B0(final Bundle bundle) {
      super.B0(bundle);
      // Style 0 keeps the default look while applying the custom bottom sheet theme; it must be
      // set before the dialog is built.
      this.p2(0, com.elrivik.kada.R.style.CustomBottomSheetDialogTheme);
   }

   @Override
   public View F0(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle) {
      return layoutInflater.inflate(com.elrivik.kada.R.layout.fragment_option, viewGroup, false);
   }

   @Override
   public void I0() {
      // The cache is cleared with the view so later lookups do not return views from the old
      // layout.
      super.I0();
      this.clearViewCache();
   }

   @Override
   public void a1(final View view, final Bundle bundle) {
      super.a1(view, bundle);
      ((ConstraintLayout)this.findCachedView(ViewIds.layoutPrimaryOption)).setOnClickListener(view1 -> handlePrimaryOptionClick(this, view1));
      ((ConstraintLayout)this.findCachedView(ViewIds.layoutSecondaryOption)).setOnClickListener(view1 -> handleSecondaryOptionClick(this, view1));
      ((NoboButton)this.findCachedView(ViewIds.btnCancel)).setOnClickListener(view1 -> handleCancelClick(this, view1));
   }

   /**
    * Called for every close, including cancel, outside tap and back, so the listener always hears
    * of dismissal.
    */
   @Override
   public void onDismiss(final DialogInterface dialogInterface) {
      super.onDismiss(dialogInterface);
      this.listener.onDismiss();
   }

   public void clearViewCache() {
      this.viewCache.clear();
   }
}
