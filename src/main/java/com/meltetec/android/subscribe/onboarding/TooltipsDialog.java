/*
 * Shows a centered dialog that pages through tooltip pages, each an image resource with a message,
 * built from parallel arrays passed in the fragment arguments. newInstance packs the arrays and
 * the tooltip type into a Bundle, and onCreate pairs them by index into page records that the
 * pager adapter reads. onCreateView wires a ViewPager, a circle page indicator and Back/Next
 * buttons to these records. A page-change listener keeps the buttons in step with the current
 * page. When the last page is reached, it logs an analytics event chosen by the tooltip type and
 * by whether tooltips were restarted. Button clicks are routed by comparing the clicked button's
 * current label to the next, back and done strings.
 */
package com.meltetec.android.subscribe.onboarding;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatDialog;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.meltetec.android.chimpbot2.controller.LogUtils;
import com.meltetec.android.subscribe.FiBa;
import com.meltetec.android.subscribe.controller.BaseDialogFragment;
import com.meltetec.android.subscribe.model.SharedPreferencesHelper;
import com.meltetec.android.subscribe.view.CirclePageIndicator;
import com.meltetec.chimpadeedoo.R;

public class TooltipsDialog extends BaseDialogFragment {
    private static final String TAG = LogUtils.makeLogTag(TooltipsDialog.class);

    /**
     * Argument keys shared by newInstance and onCreate; messages and image ids travel as separate
     * arrays and must have equal length to be used.
     */
    protected static final String ARG_MESSAGES = "TooltipsDialog.MessageResIds";
    protected static final String ARG_IMAGE_RES_IDS = "TooltipsDialog.ImageResIds";
    protected static final String ARG_TOOLTIP_TYPE = "TooltipsDialog.TooltipType";

    private ViewPager mViewPager;
    private TooltipArrayAdapter mToolTipsArrayAdapter;
    /**
     * Stays null when onCreate rejects the arrays, in which case the adapter reports zero pages.
     */
    private PageResources[] mPageResourcesArray;
    private Button mBackButton;
    private Button mNextButton;

    private TooltipType mTooltipType;

    private SharedPreferencesHelper mSharedPreferencesHelper;

    public enum TooltipType {
        FORMS_LIST,
        DESIGNER,
        FORM_FIELD_SETTINGS
    }

    private class PageResources {
        int mImageResId;
        String mMessage;

        PageResources(String message, int imageResId) {
            mImageResId = imageResId;
            mMessage = message;
        }

        public String getMessage() {
            return mMessage;
        }

        public int getImageResId() {
            return mImageResId;
        }
    }

    /**
     * Element i of messagesArray and element i of imageResList together form page i; a length
     * mismatch is not checked here but in onCreate, which then builds no pages.
     */
    public static TooltipsDialog newInstance(String[] messagesArray, int[] imageResList, TooltipType type) {
        TooltipsDialog tipsFragment = new TooltipsDialog();
        Bundle args = new Bundle();
        args.putStringArray(ARG_MESSAGES, messagesArray);
        args.putIntArray(ARG_IMAGE_RES_IDS, imageResList);

        args.putSerializable(ARG_TOOLTIP_TYPE, type);
        tipsFragment.setArguments(args);
        return tipsFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSharedPreferencesHelper = new SharedPreferencesHelper(getActivity());
        Bundle args = getArguments();
        String[] messages = args.getStringArray(ARG_MESSAGES);
        mTooltipType = (TooltipType) args.getSerializable(ARG_TOOLTIP_TYPE);
        int[] imageResIds = args.getIntArray(ARG_IMAGE_RES_IDS);

        // On any mismatch the method returns early and leaves mPageResourcesArray null, so the
        // dialog still opens but with an empty pager; for example 3 messages and 2 images are
        // logged and dropped.
        if (imageResIds == null || messages == null || imageResIds.length != messages.length) {
            Log.d(TAG, "Failed to show tooltips, something wrong with resource arrays.");
            return;
        }
        mPageResourcesArray = new PageResources[imageResIds.length];
        for (int i = 0; i < mPageResourcesArray.length; i++) {
            mPageResourcesArray[i] = new PageResources(messages[i], imageResIds[i]);
        }
    }

    @Override
    public AppCompatDialog onCreateDialog(Bundle savedInstanceState) {
        AppCompatDialog dialog = new AppCompatDialog(getActivity(), R.style.Theme_Caribbean_Dialog_NoTitle_Tooltips);
        Window window = dialog.getWindow();
        window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_fragment_tooltips, container, false);

        mViewPager = (ViewPager) rootView.findViewById(R.id.dialog_fragment_tooltips_viewpager);
        CirclePageIndicator titleIndicator = (CirclePageIndicator) rootView.findViewById(R.id.dialog_fragment_tooltips_circlepageindicator);

        mBackButton = (Button) rootView.findViewById(R.id.dialog_fragment_tooltips_back_button);
        mNextButton = (Button) rootView.findViewById(R.id.dialog_fragment_tooltips_next_button);

        mToolTipsArrayAdapter = new TooltipArrayAdapter(getActivity());

        mViewPager.setAdapter(mToolTipsArrayAdapter);
        mViewPager.addOnPageChangeListener(mOnPageChangeListener);
        // Keeps at most one page on each side of the current one instantiated, so instantiateItem
        // runs only for neighbouring positions.
        mViewPager.setOffscreenPageLimit(1);

        titleIndicator.setViewPager(mViewPager);

        // The pager opens on page 0 and onPageSelected is not called for that first page, so it is
        // called here by hand: Back is disabled, and a single page is already the last one.
        mOnPageChangeListener.onPageSelected(0);
        mBackButton.setOnClickListener(mOnButtonClickListener);
        mNextButton.setOnClickListener(mOnButtonClickListener);

        return rootView;
    }


    private ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override public void onPageSelected(int position) {
            if (position == 0) {
                mBackButton.setEnabled(false);
            } else {
                mBackButton.setEnabled(true);
            }
            // With zero pages lastPage is -1, so position 0 never matches and Next keeps its next
            // label; with a single page lastPage is 0, so the manual call from onCreateView shows
            // done and logs the completion event at once.
            int lastPage = mToolTipsArrayAdapter.getCount() - 1;

            // Read on every selection, so the stored flag at that moment decides between the
            // Completed and Replayed event names.
            Boolean isTooltipsRestarted = mSharedPreferencesHelper.isTooltipsRestarted();

            // The event is logged each time the last page becomes selected, so paging back and
            // forward to it again logs it again.
            if (position == lastPage) {
                String eventName;
                // FORMS_LIST has no case of its own and falls to default; only the DESIGNER branch
                // also logs through FiBa, and the other types reach Answers alone.
                switch (mTooltipType) {
                    case DESIGNER:
                        if (!isTooltipsRestarted) {
                            eventName = "Form Designer Tutorial Completed";
                            FiBa.log(getActivity(), "Form Designer Tutorial Completed");
                        } else {
                            eventName = "Form Designer Tutorial Replayed";
                            FiBa.log(getActivity(), "Form Designer Tutorial Replayed");
                        }
                        break;
                    case FORM_FIELD_SETTINGS:
                        if (!isTooltipsRestarted) {
                            eventName = "Form Field Settings Tutorial Completed";
                        } else {
                            eventName = "Form Field Settings Tutorial Replayed";
                        }
                        break;
                    default:
                        if (!isTooltipsRestarted) {
                            eventName = "Forms List Tutorial Completed";
                        } else {
                            eventName = "Forms List Tutorial Replayed";
                        }
                        break;
                }
                Answers.getInstance().logCustom(new CustomEvent(eventName));
                // Changing the label to done is what makes the click listener dismiss the dialog
                // instead of advancing.
                mNextButton.setText(R.string.done_allcaps);
            } else {
                mNextButton.setText(R.string.next_allcaps);
            }
        }

        @Override public void onPageScrollStateChanged(int state) {
            // Both buttons stop taking clicks while the pager is dragging or settling and take
            // them again only once it is idle, so taps during a page animation are ignored.
            mBackButton.setClickable(false);
            mNextButton.setClickable(false);
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                mBackButton.setClickable(true);
                mNextButton.setClickable(true);
            }
        }
    };

    private View.OnClickListener mOnButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The action follows the label, not which button was pressed: the Next button reads
            // done on the last page and then dismisses, and a label matching none of the three
            // strings does nothing.
            String buttonText = ((Button) v).getText().toString();
            String next = getResources().getString(R.string.next_allcaps);
            String back = getResources().getString(R.string.back_allcaps);
            String done = getResources().getString(R.string.done_allcaps);
            if (buttonText.equals(next)) {
                mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
            } else if (buttonText.equals(back)) {
                mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1);
            } else if (buttonText.equals(done)) {
                dismiss();
            }
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        // Restores clickability when the fragment pauses, in case a scroll was under way and the
        // idle state that re-enables the buttons did not arrive.
        mBackButton.setClickable(true);
        mNextButton.setClickable(true);
    }

    /**
     * Builds one page view per PageResources entry on demand as the pager asks for positions.
     */
    private class TooltipArrayAdapter extends PagerAdapter {
        private Context mContext;

        public TooltipArrayAdapter(Context context) {
            mContext = context;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            // Inflated without a parent and added to the container by hand; the view itself is
            // returned as the page key, which isViewFromObject matches by identity and destroyItem
            // removes.
            View view = inflater.inflate(R.layout.view_tooltip_page, null);
            ImageView imageView = (ImageView) view.findViewById(R.id.view_tooltip_page_imageview);
            TextView textView = (TextView) view.findViewById(R.id.view_tooltip_page_textview);

            // The image is applied as the view background rather than its image source.
            imageView.setBackgroundResource(mPageResourcesArray[position].getImageResId());
            textView.setText(mPageResourcesArray[position].getMessage());
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            // Reports zero pages when onCreate rejected the argument arrays, which keeps the pager
            // empty instead of reading a null array.
            return mPageResourcesArray == null ? 0 : mPageResourcesArray.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

    }



}
