package app.model;

import com.velbeto.extremetour.R;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

/**
 * Bottom sheet with a match's prize details under a heading and the match title.
 */
public class WinPrizeSheet extends BottomSheetDialogFragment {

    public final String title;
    public final String prizeDetails;
    public final String heading;

    public WinPrizeSheet(String title, String prizeDetails, String heading) {
        this.title = title;
        this.prizeDetails = prizeDetails;
        this.heading = heading;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.win_prize_sheet, container, false);
        ((TextView) view.findViewById(R.id.prize_sheet_heading)).setText(heading);
        ((TextView) view.findViewById(R.id.prize_sheet_title)).setText(title);
        ((TextView) view.findViewById(R.id.prize_sheet_details)).setText(prizeDetails);
        return view;
    }
}
