/*
 * Builds one page of a share grid: a fragment that lays out one tappable cell per ResolveInfo, in
 * rows of a fixed column count. The caller sets rows, columns, page index, the ResolveInfo list
 * and a callback through setters before the view is created. The numbers and the list are written
 * to and read back from saved instance state, but the callback is not. onCreateView builds empty
 * rows, builds a cell per entry, drops each cell into the row given by integer division of its
 * index by the column count, then attaches the rows to the inflated container. onViewCreated
 * reports loading to the callback, and a tap on a cell hands that cell's ResolveInfo to it.
 */
package com.zentetix.miacore.social;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;

import java.util.ArrayList;

public class SharePageFragment extends Fragment
{
    /**
     * Vertical container from the inflated layout; it receives the row layouts built in
     * onCreateView.
     */
    private LinearLayout rowsContainer;
    /**
     * Sets how many row layouts are built, and is the divisor for each row's weight.
     */
    private int rows;
    /**
     * Cells per row; it divides both a cell's index, to pick its row, and the screen width, to
     * size each cell, so it must be nonzero whenever the list has entries.
     */
    private int columns;
    /**
     * Used here only in debug log lines.
     */
    private int pageIndex;
    private ArrayList<ResolveInfo> resolveInfos;
    /**
     * Receives load and tap events; it is not kept in saved state, so after re-creation it stays
     * null until set again, and both events are dropped meanwhile.
     */
    private SharePageFragmentInterface sharePageFragmentInterface;

    /**
     * The bundle stays empty, because all configuration arrives through setters and lives in
     * this instance's fields and its saved instance state.
     */
    public static SharePageFragment newInstance()
    {
        Bundle bundle = new Bundle();
        SharePageFragment fragment = new SharePageFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    public SharePageFragment()
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Restores only on re-creation; a first creation keeps whatever values the setters
        // assigned before the fragment was added.
        if (savedInstanceState != null)
        {
            this.rows = savedInstanceState.getInt("rows");
            this.columns = savedInstanceState.getInt("columns");
            this.pageIndex = savedInstanceState.getInt("pageIndex");
            this.resolveInfos = savedInstanceState.getParcelableArrayList("resolveInfos");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        outState.putInt("rows", this.rows);
        outState.putInt("columns", this.columns);
        outState.putInt("pageIndex", this.pageIndex);
        outState.putParcelableArrayList("resolveInfos", this.resolveInfos);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // With a null parent, the root's own layout params from XML are not applied; rows are
        // later added to rows_container inside it.
        View rootView = inflater.inflate(R.layout.share_page_fragment, null);

        rowsContainer = (LinearLayout) rootView.findViewById(R.id.rows_container);

        // This local list shadows the field of the same name, which is reached below only as
        // this.rowsContainer.
        ArrayList<LinearLayout> rowsContainer = new ArrayList<>();
        {
            // Rows are built empty first so that each cell can then be dropped into its row by
            // index.
            for (int rowIndex = 0; rowIndex < this.rows; rowIndex++)
            {
                LinearLayout row = createCellRow();
                rowsContainer.add(row);
            }
        }

        ArrayList<RelativeLayout> cellParents = new ArrayList<>();
        {
            // The list is iterated without a null check, so setResolveInfos must have been given a
            // list, or one restored from saved state, before the view is created. An empty list
            // leaves every row empty.
            for (ResolveInfo resolveInfo : this.resolveInfos)
            {
                RelativeLayout cellParent = createCellParent(resolveInfo);
                cellParents.add(cellParent);
            }
        }

        // Distribuzione delle celle nelle righe, "columns" celle per riga
        {
            for (int cellParentIndex = 0; cellParentIndex < cellParents.size(); cellParentIndex++)
            {
                RelativeLayout cellParent = cellParents.get(cellParentIndex);
                // With columns 4, cells 0 to 3 go to row 0 and cell 5 goes to row 1; more entries
                // than rows times columns would ask for a row that was never built and throw.
                int rowIndex = cellParentIndex / columns;
                rowsContainer.get(rowIndex).addView(cellParent);
            }
        }

        {
            for (int i = 0; i < rowsContainer.size(); i++)
            {
                LinearLayout rowContainer = rowsContainer.get(i);
                // Rows are attached in order to the layout's container only after they have been
                // filled.
                this.rowsContainer.addView(rowContainer);
            }
        }

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        if (this.resolveInfos != null)
        {
            for (int i = 0; i < this.resolveInfos.size(); i++)
            {
                ResolveInfo resolveInfo = this.resolveInfos.get(i);
                Logger.onChannel(Channel.DEBUG, "# " + pageIndex + " Has " + resolveInfo.activityInfo.packageName);
            }
        }

        if (this.sharePageFragmentInterface != null)
        {
            // Fires once the view is in place, and only if a callback was set.
            this.sharePageFragmentInterface.onFragmentLoaded();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Results that reach this fragment are only logged.
        Logger.onChannel(Channel.DEBUG, "# SHAREPAGEFRAGMENT > requestCode : " + requestCode + ", resultCode : " + resultCode);
    }

    /**
     * Setteren...
     */
    public void setRows(int rows)
    {
        // Like the other setters, this must run before onCreateView, because the grid is built
        // once there and later changes are not applied to it.
        this.rows = rows;
    }

    public void setColumns(int columns)
    {
        this.columns = columns;
    }

    public void setPageIndex(int pageIndex)
    {
        this.pageIndex = pageIndex;
    }

    public void setResolveInfos(ArrayList<ResolveInfo> resolveInfos)
    {
        this.resolveInfos = resolveInfos;
    }

    public void setSharePageFragmentInterface(SharePageFragmentInterface sharePageFragmentInterface)
    {
        this.sharePageFragmentInterface = sharePageFragmentInterface;
    }

    /**
     * Private...
     */
    private LinearLayout createCellRow()
    {
        // Each row is a horizontal LinearLayout with zero height and weight 1/rows; with rows 2
        // each row has weight 0.5, so the rows share the parent's height equally when the parent
        // is vertical.
        LinearLayout cell = new LinearLayout(getActivity());

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
        layoutParams.weight = 1f / rows;
        layoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;

        cell.setLayoutParams(layoutParams);

        cell.setOrientation(LinearLayout.HORIZONTAL);
        cell.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

        return cell;
    }

    // Creazione della disposizione per il contenitore della struttura della cella
    private RelativeLayout createCellParent(final ResolveInfo resolveInfo)
    {
        // Creazione del contenitore della cella
        RelativeLayout cellParent = new RelativeLayout(getActivity());
        // The width splits the full screen width, not the container width: on a 1080-pixel-wide
        // screen with 4 columns each cell is 270 pixels wide; the height fills the row.
        cellParent.setLayoutParams(new LinearLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels / columns, LinearLayout.LayoutParams.MATCH_PARENT));
        cellParent.setBackgroundResource(R.drawable.default_ripple);

        // Creazione della disposizione per la cella
        LinearLayout cell = new LinearLayout(getActivity());
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Centres the inner column of icon and label inside the cell.
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
        cell.setLayoutParams(layoutParams);
        cell.setOrientation(LinearLayout.VERTICAL);
        cell.setGravity(Gravity.CENTER);
        cellParent.addView(cell);

        // Creazione dell'icona all'interno della cella
        ImageView icon = new ImageView(getActivity());
        LinearLayout.LayoutParams layoutParamsIcon = new LinearLayout.LayoutParams(getResources().getDimensionPixelOffset(R.dimen.share_panel_icon_width), getResources().getDimensionPixelOffset(R.dimen.share_panel_icon_height));
        layoutParamsIcon.gravity = Gravity.CENTER;
        icon.setLayoutParams(layoutParamsIcon);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        cell.addView(icon);

        // Creazione dell'etichetta all'interno della cella
        TextView label = new TextView(getActivity());
        LinearLayout.LayoutParams layoutParamsLabel = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParamsLabel.gravity = Gravity.CENTER;
        label.setLayoutParams(layoutParamsLabel);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        label.setTextColor(0xFF333333);
        label.setSingleLine(false);
        label.setMaxLines(2);
        label.setGravity(Gravity.CENTER);
        // Keeps the current typeface but renders it bold.
        label.setTypeface(label.getTypeface(), Typeface.BOLD);
        // Pads the top and sides only, leaving no gap below the label.
        label.setPadding(getResources().getDimensionPixelOffset(R.dimen.default_margin_small), getResources().getDimensionPixelOffset(R.dimen.default_margin_small), getResources().getDimensionPixelOffset(R.dimen.default_margin_small), 0);
        cell.addView(label);

        // Facebook usa icona ed etichetta integrate
        if (resolveInfo.activityInfo.packageName.equalsIgnoreCase("com.facebook.katana"))
        {
            // For this package, a bundled icon and label replace the ones the package manager
            // would load, and the icon gets a small inset on every side.
            icon.setPadding
                    (
                            getResources().getDimensionPixelOffset(R.dimen.default_margin_tiny),
                            getResources().getDimensionPixelOffset(R.dimen.default_margin_tiny),
                            getResources().getDimensionPixelOffset(R.dimen.default_margin_tiny),
                            getResources().getDimensionPixelOffset(R.dimen.default_margin_tiny)
                    );

            icon.setImageResource(R.drawable.sdk_builtin_facebook_icon);
            label.setText(R.string.sdk_builtin_facebook_label);
        }
        else
        {
            // Icon and label are loaded through the package manager for the resolved activity.
            icon.setImageDrawable(resolveInfo.loadIcon(getActivity().getPackageManager()));
            label.setText(resolveInfo.loadLabel(getActivity().getPackageManager()));
        }

        // The whole cell is tappable, not only the icon; a tap hands back the same ResolveInfo
        // captured here and is ignored while no callback is set.
        cellParent.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (sharePageFragmentInterface != null)
                {
                    sharePageFragmentInterface.onIntentClicked(resolveInfo);
                }
            }
        });

        return cellParent;
    }
}
