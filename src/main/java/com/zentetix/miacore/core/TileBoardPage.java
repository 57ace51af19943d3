/*
 * A fragment whose onCreateView computes a third of the display width, inflates the
 * tileboard_header layout without attaching it to the container, and returns the result of the
 * base Fragment's onCreateView.
 */
package com.zentetix.miacore.core;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zentetix.miacore.R;
import com.zentetix.miacore.utils.Utils;

public class TileBoardPage extends Fragment{

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int display_size = Utils.getDisplayWidth(getActivity())/3;
        inflater.inflate(R.layout.tileboard_header, container, false);
        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
