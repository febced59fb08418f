/*
 * Shows the information page with the theme background and a close button that acts like the
 * system back key. The host must be MainActivity_Pedometer, captured in onAttach, and both the
 * background lookup and the close action use it.
 */
package pritedor.herzberg.com.pedometer;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import pritedor.herzberg.com.stepcounter.R;

public class InfoFragment extends Fragment implements View.OnClickListener {

    private MainActivity_Pedometer activity;
    private RelativeLayout infoPage;

    //App Theme
    private void applyBackground() {
        try {
            int resId = activity.themeBackgroundRes();
            // On -666 the page keeps its own background; any other id is loaded as a drawable, and
            // exceptions are printed and ignored.
            if ( resId != -666 ) {
                Drawable wallpaper = ContextCompat.getDrawable(activity, resId);

                infoPage.setBackground(wallpaper);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.info, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host of any other type throws ClassCastException here.
        activity = (MainActivity_Pedometer) context;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //OnClickListener
        Button closeBtn = (Button) view.findViewById(R.id.btn_close);
        closeBtn.setOnClickListener(this);

        //Background
        infoPage = (RelativeLayout) view.findViewById(R.id.rl_infoPage);
        // infoPage is assigned just above because applyBackground sets its background.
        applyBackground();
    }

    @Override
    public void onClick(View view) {
        switch ( view.getId() ) {
            case R.id.btn_close:
                // Leaves through the activity's back handling, so closing follows whatever the
                // host does on back.
                activity.onBackPressed();
                break;
        }
    }
}
