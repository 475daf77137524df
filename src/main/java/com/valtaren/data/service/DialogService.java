/*
 * Declares saving a dialog record and returning the Dialog that the save yields.
 */
package com.valtaren.data.service;

import com.valtaren.data.po.Dialog;

public interface DialogService {
    Dialog saveDialog(Dialog dialog);
}
