/*
 * Shows three strings in a bottom sheet: the three-argument constructor packs them into the
 * fragment arguments under the ARG_ keys, and onCreateView inflates win_prize_sheet and copies
 * each one into its text view.
 */
package app.model;

import com.velbeto.extremetour.R;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

/**
 * Bottom sheet with a match's prize details under a heading and the match title. The texts travel
 * in the arguments, so the sheet survives being recreated through its no-argument constructor.
 */
public class WinPrizeSheet extends BottomSheetDialogFragment {

    public static final String ARG_TITLE = "title";
    public static final String ARG_PRIZE_DETAILS = "prize_details";
    public static final String ARG_HEADING = "heading";

    public WinPrizeSheet() {
    }

    public WinPrizeSheet(String title, String prizeDetails, String heading) {
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_PRIZE_DETAILS, prizeDetails);
        args.putString(ARG_HEADING, heading);
        // setArguments is only allowed before the fragment's state is saved, which holds here
        // because it runs in the constructor.
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.win_prize_sheet, container, false);
        // requireArguments throws IllegalStateException if no arguments were ever set, as when
        // only the empty constructor ran; a missing string comes back null and shows as empty
        // text.
        Bundle args = requireArguments();
        ((TextView) view.findViewById(R.id.prize_sheet_heading)).setText(args.getString(ARG_HEADING));
        ((TextView) view.findViewById(R.id.prize_sheet_title)).setText(args.getString(ARG_TITLE));
        ((TextView) view.findViewById(R.id.prize_sheet_details)).setText(args.getString(ARG_PRIZE_DETAILS));
        return view;
    }
}
