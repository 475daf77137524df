/*
 * Spring service whose save hands the dialog to the injected DialogDao and returns whatever object
 * the DAO's save returns.
 */
package com.valtaren.data.service.impl;

import com.valtaren.data.dao.DialogDao;
import com.valtaren.data.po.Dialog;
import com.valtaren.data.service.DialogService;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class DialogServiceImpl implements DialogService {
    @Resource
    private DialogDao dialogDao;

    @Override
    public Dialog saveDialog(Dialog dialog) {
        return dialogDao.save(dialog);
    }
}
