/*
 * Whiteboard fragment that takes its manager from SimpleWBManager.get(), inflates the layout with
 * buttons and asks for an options menu. It has no class controller. Its send and update bodies are
 * empty, so commands given to it go nowhere, including the CommandWBUpdate built by WBView's
 * background handler.
 */
package com.bellalia.wb;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bellalia.wblib.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.ClassControlerBase;
import org.bellalia.common.commands.CommandBase;
import org.bellalia.common.commands.CommandWBUpdate;
import org.bellalia.commons.tools.UscObservable;

public class WBSimpleFragment extends WBFragment {
    static Logger log = LoggerFactory.getLogger(WBSimpleFragment.class);
    public UscObservable onStopUscObservable = new UscObservable();

    public int getLayoutResource() {
        return R.layout.wb_fragment_with_buttons;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        return view;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this flag onCreateOptionsMenu is not called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public WBManagerBase getWBManager() {
        return SimpleWBManager.get();
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public ClassControlerBase getClassControlerBase() {
        // Callers always get null from this fragment.
        return null;
    }


    @Override
    public void send(CommandBase commandBase, boolean fixSpaces) {

    }

    @Override
    public void update(CommandWBUpdate commandWBUpdate) {

    }
}
