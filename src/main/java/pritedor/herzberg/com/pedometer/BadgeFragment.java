/*
 * Shows a page of twelve goal cards, six for daily steps and six for daily calories, and a detail
 * card that drops in when one is tapped. onResume copies today's totals from static fields of
 * MainActivity_Pedometer, and onClick turns the tapped goal into a progress percentage from those
 * copies and passes it to showBadgeInfo. The share button only gets a listener once a shown goal
 * has reached 100 percent, and sharing renders the detail card to a PNG image. Showing or hiding
 * the detail card applies the theme background to both layouts again.
 */
package pritedor.herzberg.com.pedometer;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import pritedor.herzberg.com.stepcounter.R;

import java.util.Calendar;

public class BadgeFragment extends Fragment implements View.OnClickListener {

    /**
     * Today's step count as copied by loadStats; it only changes on resume, so the progress shown
     * after a tap reflects the last onResume.
     */
    private int steps;
    /**
     * Today's calories as parsed by loadStats; it stays 0 until a lookup and parse succeed.
     */
    private int kcal;
    private TextView badgeInfoText;
    private TextView congratsText;
    private RelativeLayout badgeInfoLayout;
    private RelativeLayout badgePageLayout;
    private CardView badgeInfoCard;
    private Button badgeImageButton;
    private Button shareButton;
    /**
     * Hosting activity, set in onAttach; used for strings, colors, the theme background and the
     * storage permission check.
     */
    private MainActivity_Pedometer activity;

    private void loadStats() {
        try {
            // Both values are read in one try block: if the calorie lookup or parse throws, the
            // step count already taken is kept and kcal keeps its earlier value, which is 0 before
            // the first success.
            this.steps = MainActivity_Pedometer.todaySteps;
            this.kcal = Integer.valueOf(MainActivity_Pedometer.dailyCalories.get(MainActivity_Pedometer.todayDate()));
        }catch(Exception e){e.printStackTrace();}
    }

    private void hideBadgeInfo(){
        // GONE also takes the card out of the layout, unlike INVISIBLE.
        this.badgeInfoCard.setVisibility(View.GONE);
        updateBackground();
    }

    private void updateBackground(){
        try {
            // A result of -666 means no theme background, and both layouts are left as they are;
            // any other value is loaded as a drawable and set on the page layout and the detail
            // layout alike.
            int bgRes = activity.themeBackgroundRes();
            if(bgRes!= (-666)) {
                Drawable background = ContextCompat.getDrawable(activity, bgRes);
                this.badgePageLayout.setBackground(background);
                this.badgeInfoLayout.setBackground(background);
            }
        }catch(Exception e){e.printStackTrace();}
    }

    /**
     * Public no-argument constructor, which the framework needs to recreate the fragment.
     */
    public BadgeFragment(){}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.badges, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast means the fragment can only be attached to a MainActivity_Pedometer; any other
        // host throws ClassCastException.
        this.activity = (MainActivity_Pedometer) context;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        badgeInfoCard = (CardView) view.findViewById(R.id.card_badgeInfo);
        congratsText = (TextView) view.findViewById(R.id.tv_congrats);
        badgeImageButton = (Button) view.findViewById(R.id.btn_badgeImage);
        badgeInfoText = (TextView) view.findViewById(R.id.tv_badgeInfo2);

        Button closeBtn = (Button) view.findViewById(R.id.btn_close);
        closeBtn.setOnClickListener(this);

        this.shareButton = (Button) view.findViewById(R.id.btn_share);
        // Sharing starts disabled; showBadgeInfo enables it only for a goal at or above 100
        // percent.
        this.shareButton.setOnClickListener(null);

        CardView card = (CardView) view.findViewById(R.id.card_1000steps);
        card.setOnClickListener(this);
        card = (CardView) view.findViewById(R.id.card_3000steps);
        card.setOnClickListener(this);
        card = (CardView) view.findViewById(R.id.card_5000steps);
        card.setOnClickListener(this);
        card = (CardView) view.findViewById(R.id.card_10000steps);
        card.setOnClickListener(this);
        card = (CardView) view.findViewById(R.id.card_20000steps);
        card.setOnClickListener(this);
        card = (CardView) view.findViewById(R.id.card_30000steps);
        card.setOnClickListener(this);
        card = (CardView) view.findViewById(R.id.card_250kcal);
        card.setOnClickListener(this);
        card = (CardView) view.findViewById(R.id.card_500kcal);
        card.setOnClickListener(this);
        card = (CardView) view.findViewById(R.id.card_750kcal);
        card.setOnClickListener(this);
        card = (CardView) view.findViewById(R.id.card_1000kcal);
        card.setOnClickListener(this);
        card = (CardView) view.findViewById(R.id.card_1500kcal);
        card.setOnClickListener(this);
        card = (CardView) view.findViewById(R.id.card_2000kcal);
        card.setOnClickListener(this);

        this.badgePageLayout = (RelativeLayout)view.findViewById(R.id.rl_badgePage);
        this.badgeInfoLayout = (RelativeLayout)view.findViewById(R.id.rl_badgeInfo);
    }

    /**
     * quotation is the progress in percent. At 100 or more the congratulations text is shown and
     * sharing is enabled; below that the whole-number percent is shown and the share button is
     * greyed and has no listener. Example: 2500 steps on the 3000-step card arrives as 83 and
     * reads "83 %".
     */
    protected void showBadgeInfo(String infoText, int imageSrc, float quotation) {

        this.badgeInfoCard.setVisibility(View.VISIBLE);
        ViewAnimations.animateDropIn(this.badgeInfoCard, 750);
        this.badgeInfoText.setText(infoText);
        this.badgeImageButton.setBackgroundResource(imageSrc);

        if (quotation >= 100.0) {
             String congratsContent = this.activity.getString(R.string.congratulations);
            this.congratsText.setText(congratsContent);
            shareButton.setBackgroundColor(ContextCompat.getColor(activity,R.color.color_ghost));
            shareButton.setOnClickListener(this);
        }
        else{
            // The cast drops any fraction, so 99.9 would show as 99 %.
            String percentText = (int) quotation + " %";
            this.congratsText.setText(percentText);
            shareButton.setBackgroundColor(ContextCompat.getColor(activity,R.color.color_black_VERY_light));
            shareButton.setOnClickListener(null);
        }
        updateBackground();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.card_1000steps:
                // Progress is computed in integer arithmetic before it becomes a float, so it is
                // truncated: 950 steps gives 95000 / 1000 = 95. Each card pairs its own text,
                // image and target, and the kcal cards below work the same way on this.kcal.
                showBadgeInfo(this.activity.getString(R.string.badge1ksteps_info), R.drawable.trophy_1, ((this.steps*100) / 1000));
                break;
            case R.id.card_3000steps:
                showBadgeInfo(this.activity.getString(R.string.badge3ksteps_info), R.drawable.trophy_2,((this.steps*100)/3000));
                break;
            case R.id.card_5000steps:
                showBadgeInfo(this.activity.getString(R.string.badge5ksteps_info), R.drawable.trophy_3,((this.steps*100)/5000));
                break;
            case R.id.card_10000steps:
                showBadgeInfo(this.activity.getString(R.string.badge10ksteps_info), R.drawable.lungs,((this.steps*100)/10000));
                break;
            case R.id.card_20000steps:
                showBadgeInfo(this.activity.getString(R.string.badge20ksteps_info), R.drawable.heart,((this.steps*100)/20000));
                break;
            case R.id.card_30000steps:
                showBadgeInfo(this.activity.getString(R.string.badge30ksteps_info), R.drawable.trophy_4,((this.steps*100)/30000));
                break;
            case R.id.card_250kcal:
                showBadgeInfo(this.activity.getString(R.string.badge250kcal_info), R.drawable.cheeseburger,(this.kcal*100/250));
                break;
            case R.id.card_500kcal:
                showBadgeInfo(this.activity.getString(R.string.badge500kcal_info), R.drawable.chocolate,(this.kcal*100/500));
                break;
            case R.id.card_750kcal:
                showBadgeInfo(this.activity.getString(R.string.badge750kcal_info), R.drawable.waffles,(this.kcal*100/750));
                break;
            case R.id.card_1000kcal:
                showBadgeInfo(this.activity.getString(R.string.badge1000kcal_info), R.drawable.icecreamcup,(this.kcal*100/1000));
                break;
            case R.id.card_1500kcal:
                showBadgeInfo(this.activity.getString(R.string.badge1500kcal_info), R.drawable.pizza,(this.kcal*100/1500));
                break;
            case R.id.card_2000kcal:
                showBadgeInfo(this.activity.getString(R.string.badge2000kcal_info), R.drawable.milkshakes,(this.kcal*100/2000));
                break;
            case R.id.btn_close:
                hideBadgeInfo();
                break;
            case R.id.btn_share:
                // Sharing only happens when checkStoragePermission returns true; otherwise the
                // click does nothing here.
                if(this.activity.checkStoragePermission()){

                try{
                Calendar calendar = Calendar.getInstance();
                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                int minute = calendar.get(Calendar.MINUTE);
                // The file name carries the hour and minute without zero padding, so a share at
                // 9:05 ends in Badge9_5.png, and a second share in the same minute gets the same
                // name.
                new ViewImageSharer(activity).shareAsImage(badgeInfoCard,"EasyFitPedometer_Badge"+hour+"_"+minute +".png");
                }
                catch (Exception e){e.printStackTrace();}}
                break;
        }
    }

    @Override
    public void onResume() {
        // Stats are reloaded before the background is applied, so returning to this page shows
        // current totals; super.onResume runs last.
        loadStats();
        updateBackground();
        super.onResume();
    }
}
