/*
 * Static helpers that each forward a single call to the given stream, TextInputLayout or SearchBar
 * and return its result, if any, keeping no state of their own. Most share the name m and are told
 * apart only by their parameter types.
 */
package com.google.common.base;

import android.view.ViewStructure;
import android.view.autofill.AutofillId;

import com.google.android.material.search.SearchBar;
import com.google.android.material.textfield.TextInputLayout;

import java.util.stream.BaseStream;

public final /* synthetic */ class Internal$$ExternalSyntheticApiModelOutline0 {
    public static /* synthetic */ void m(BaseStream baseStream) {
        baseStream.close();
    }

    public static /* synthetic */ AutofillId m(TextInputLayout textInputLayout) {
        return textInputLayout.getAutofillId();
    }

    /**
     * The ViewStructure and int are forwarded unchanged, so the int keeps the flags meaning of the
     * View autofill callback.
     */
    public static /* synthetic */ void m(TextInputLayout textInputLayout, ViewStructure viewStructure, int i) {
        textInputLayout.onProvideAutofillStructure(viewStructure, i);
    }

    /**
     * Named m$1 because its parameter types match the method above, so an overload of m would
     * clash.
     */
    public static /* synthetic */ void m$1(TextInputLayout textInputLayout, ViewStructure viewStructure, int i) {
        textInputLayout.onProvideAutofillVirtualStructure(viewStructure, i);
    }

    public static /* synthetic */ void m(SearchBar searchBar, float f, float f2, float f3, float f4) {
        searchBar.setHandwritingBoundsOffsets(f, f2, f3, f4);
    }

    public static /* synthetic */ void m(SearchBar searchBar, Runnable runnable) {
        searchBar.setHandwritingDelegatorCallback(runnable);
    }

    /**
     * The int is forwarded as is and should be one of the View importantForAutofill modes.
     */
    public static /* synthetic */ void m(TextInputLayout textInputLayout, int i) {
        textInputLayout.setImportantForAutofill(i);
    }
}
