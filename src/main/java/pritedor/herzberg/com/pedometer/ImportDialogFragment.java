/*
 * Shows a titleless dialog with the external storage root path, the place data will be imported
 * from, and lets the user cancel or start the import. The host must be MainActivity_Pedometer,
 * captured in onAttach. The import button hands the work to its importData and then closes the
 * dialog. The theme background is applied once the layout is bound.
 */
package pritedor.herzberg.com.pedometer;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import pritedor.herzberg.com.stepcounter.R;

public class ImportDialogFragment extends DialogFragment implements View.OnClickListener {

    private MainActivity_Pedometer activity;
    private RelativeLayout importDialogLayout;

    //App Theme
    private void applyBackground() {
        try {
            int resId = activity.themeBackgroundRes();
            // On -666 the background stays as laid out; otherwise the id is loaded as a drawable,
            // and any exception is printed and ignored.
            if ( resId != -666 ) {
                Drawable wallpaper = ContextCompat.getDrawable(activity, resId);

                importDialogLayout.setBackground(wallpaper);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title must be removed before the dialog's content is shown, which is why this is
        // done while the view is still being inflated.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        return inflater.inflate(R.layout.dialog_import, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (MainActivity_Pedometer) context;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //Location
        TextView locationTV = (TextView) view.findViewById(R.id.tv_location);
        // Shows the absolute path of the primary external storage directory, for example
        // /storage/emulated/0 on many devices.
        locationTV.setText( Environment.getExternalStorageDirectory().getAbsolutePath() );
        //OnClickListeners
        Button cancelButton = (Button) view.findViewById(R.id.btn_cancel_4);
        Button importButton = (Button) view.findViewById(R.id.btn_import);
        cancelButton.setOnClickListener(this);
        importButton.setOnClickListener(this);
        //background
        importDialogLayout = (RelativeLayout) view.findViewById(R.id.rl_importDialog);
        applyBackground();
    }

    @Override
    public void onClick(View view) {
        switch( view.getId() ) {
            case R.id.btn_cancel_4:
                this.dismiss();
                break;

            case R.id.btn_import:
                // The dialog is dismissed only after importData returns; if importData throws,
                // dismiss is skipped.
                activity.importData();
                this.dismiss();
                break;
        }
    }
}
