/*
 * Drives the form designer screen under Robolectric and checks that each edit reaches both the
 * stored form row and the views. createForm writes one form with its fields straight through the
 * content provider, openDesigner starts the activity from that stored row, and the tests then
 * click, type, drag and answer image pickers, letting the host settle after each step before
 * values are read. reopen finishes and destroys the activity and opens a fresh one, so checks
 * after it show what was restored from storage rather than kept in memory. The static sDesigner
 * holds the controller of the newest designer, so reopen and the orientation change work only
 * after openDesigner.
 */
package com.meltetec.android.subscribe.designer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.google.gson.Gson;
import com.meltetec.android.chimpbot2.model.Interest;
import com.meltetec.android.chimpbot2.model.InterestCategory;
import com.meltetec.android.chimpbot2.model.MergeField;
import com.meltetec.android.subscribe.AppHost;
import com.meltetec.android.subscribe.createform.FormHelper;
import com.meltetec.android.subscribe.model.SharedPreferencesHelper;
import com.meltetec.android.subscribe.model.SubscribeDataContract;
import com.meltetec.android.subscribe.model.SubscribeOperationHelper;

import com.meltetec.chimpadeedoo.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * A landscape tablet-sized screen with native graphics, so bitmaps carry real pixels that greys
 * can read.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DesignerTest {

    /**
     * The form_id that createForm stores and that formValue and openDesigner look up.
     */
    static final String FORM_ID = "form-1";
    private static final Gson GSON = new Gson();

    /**
     * A signed-in account with one default form of a list, stored as the app stores them, with an
     * email field, merge fields and interest groups of each kind.
     */
    static void createForm() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Stores a signed-in account; its first value is the same one the form insert below is
        // filed under.
        new SharedPreferencesHelper(context).setLoginAccountData("hash", "us1", "token-us1");
        // Every insert goes into one batch applied at the end, so the form and its fields are
        // written together.
        ArrayList<ContentProviderOperation> batch = new ArrayList<>();
        batch.add(SubscribeOperationHelper.newInsertForForm("hash",
                FormHelper.createDefaultForm(context, "list-1", "Reading Club", FORM_ID, "Shop")));
        // One merge field of each kind the designer renders: the required email, plain text,
        // address, birthday and a dropdown with two choices.
        String[] mergeFields = {
                "{tag:'EMAIL',name:'Email Address',type:'text',required:true,public:true}",
                "{tag:'FNAME',name:'First Name',type:'text',public:true}",
                "{tag:'ADDR',name:'Address',type:'address',public:true}",
                "{tag:'BDAY',name:'Birthday',type:'birthday',public:true}",
                "{tag:'SEATS',name:'Seats',type:'dropdown',public:true,options:{choices:['1','2']}}"};
        // Each field takes the next position: the five merge fields get 0 to 4, the checkbox and
        // radio groups 5 and 6.
        int order = 0;
        for (String mergeField : mergeFields) {
            batch.add(SubscribeOperationHelper.newInsertForFormField(FORM_ID,
                    GSON.fromJson(mergeField, MergeField.class), order++));
        }
        // One interest category per group type, each with two interests whose ids are built from
        // the type, e.g. checkboxes1 and checkboxes2.
        for (String type : new String[] { "checkboxes", "radio" }) {
            InterestCategory category = GSON.fromJson("{id:'" + type + "',title:'G " + type + "',type:'" + type + "'}",
                    InterestCategory.class);
            Interest[] interests = GSON.fromJson("[{id:'" + type + "1',name:'One'},{id:'" + type + "2',name:'Two'}]",
                    Interest[].class);
            batch.add(SubscribeOperationHelper.newInsertForFormField(FORM_ID, category, Arrays.asList(interests), order++));
        }
        // Applied through the resolver to the app's authority, so the rows land where the designer
        // reads them.
        context.getContentResolver().applyBatch(SubscribeDataContract.CONTENT_AUTHORITY, batch);
    }

    /**
     * Controller of the designer opened last; reopen uses it to run the lifecycle, and
     * backgroundLoadsOvertaken to rotate the screen.
     */
    private static ActivityController<DesignerActivity> sDesigner;

    /**
     * Opens the designer with the intent the forms screen's edit action sends: the stored
     * background colour and opacity, and no cached bitmap yet.
     */
    static DesignerActivity openDesigner(AppHost host) {
        // Passes the stored background colour and alpha, parsed from the column text, and null in
        // place of a cached bitmap.
        Intent intent = DesignerActivity.newIntent(RuntimeEnvironment.getApplication(), FORM_ID,
                Integer.parseInt(formValue("form_background_color")),
                Integer.parseInt(formValue("form_background_alpha")), null);
        // setup() takes the activity through create, start, resume and visible.
        sDesigner = Robolectric.buildActivity(DesignerActivity.class, intent).setup();
        // Called directly so the work the activity does once its entry animation ends has run
        // before the test continues.
        sDesigner.get().onEnterAnimationComplete();
        host.settle();
        return sDesigner.get();
    }

    /**
     * Leaves the designer with its back button, as the system then stops and destroys it, and
     * opens the form in it again.
     */
    static DesignerActivity reopen(AppHost host, DesignerActivity designer) {
        // Keeps pressing the toolbar's navigation button until the activity is finishing, since
        // one press need not finish it; each press must be handled or click fails.
        while (!designer.isFinishing()) {
            click(host, designer.findViewById(R.id.designer_toolbar_navigation_imagebutton));
        }
        // The controller moves the activity only through the steps it is told to, so the finished
        // designer is paused, stopped and destroyed here before a new one opens.
        sDesigner.pause().stop().destroy();
        host.settle();
        // The new designer starts from the stored row, so whatever it shows was saved.
        return openDesigner(host);
    }

    /**
     * The stored value of a column of the form row.
     */
    static String formValue(String column) {
        // Queries one column of the form row whose form_id is FORM_ID.
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                SubscribeDataContract.FormTable.CONTENT_URI, new String[] { column }, "form_id=?",
                new String[] { FORM_ID }, null);
        // Expects the row that createForm stored.
        c.moveToFirst();
        String value = c.getString(0);
        c.close();
        return value;
    }

    static void click(AppHost host, View view) {
        // Fails unless a click listener handled the view, then settles so the listener's queued
        // work is done before anything is read.
        assertTrue(view.performClick());
        host.settle();
    }

    private static View popupView(DesignerActivity designer, String tag, int id) {
        // The popup is a DialogFragment found by its tag, so this works only while that dialog is
        // showing.
        return ((DialogFragment) designer.getSupportFragmentManager().findFragmentByTag(tag)).getDialog().findViewById(id);
    }

    /**
     * Closes the popup as a tap outside it does.
     */
    static void closePopup(AppHost host, DesignerActivity designer, String tag) {
        ((DialogFragment) designer.getSupportFragmentManager().findFragmentByTag(tag)).getDialog().cancel();
        host.settle();
    }

    private static Uri pickableImage(String name) throws Exception {
        // Default size 80 by 60, so the middle row is 40 white pixels then 40 black.
        return pickableImage(name, 80, 60);
    }

    /**
     * A gallery app that answers the image picker, and an image file of the size, half black and
     * half white, that it hands back.
     */
    private static Uri pickableImage(String name, int width, int height) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "com.example.gallery";
        gallery.activityInfo.name = "com.example.gallery.Pick";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), gallery);
        // i % width is the column, so columns left of width / 2 are white and the rest black; at
        // width 80, columns 0 to 39 are white.
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = i % width < width / 2 ? Color.WHITE : Color.BLACK;
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        File file = new File(context.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the two colours stay exact and an unblurred image has no greys.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A file Uri, whose path the tests expect the designer to store as it is.
        return Uri.fromFile(file);
    }

    /**
     * Answers the picker the activity started last with the image.
     */
    private static void pick(AppHost host, Activity activity, Uri image) {
        // Takes the last activity started for a result from the shadow's record and checks that it
        // is the content picker.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        // Delivers RESULT_OK with the image Uri as data to the activity, as the gallery's answer.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(image));
        host.settle();
    }

    /**
     * Drags the seek bar's thumb from its middle to a point along it, and lets go.
     */
    private static void drag(SeekBar bar, float to) {
        // All three events share one down time; the move and the release follow 100 and 200 ms
        // later.
        long time = SystemClock.uptimeMillis();
        // Every touch runs along the vertical middle of the bar.
        float y = bar.getHeight() / 2f;
        // Maps the fraction onto the track between the paddings, e.g. width 500 with padding 20 on
        // each side and to 0.8 gives 20 + 0.8 × 460 = 388.
        float x = bar.getPaddingLeft() + to * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        // Pressed at the horizontal middle, so the thumb is grabbed there before it moves to x.
        bar.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_MOVE, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(time, time + 200, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Counts middle-row pixels that are neither pure white nor pure black; the picked image as
     * drawn gives 0, and blur mixes the two halves into greys at their edge.
     */
    private static int greys(Bitmap bitmap) {
        int greys = 0;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            int pixel = bitmap.getPixel(x, bitmap.getHeight() / 2);
            greys += pixel != Color.WHITE && pixel != Color.BLACK ? 1 : 0;
        }
        return greys;
    }

    private static Bitmap shownBitmap(ImageView imageView) {
        // Expects the view to hold a BitmapDrawable; any other drawable fails the cast.
        return ((BitmapDrawable) imageView.getDrawable()).getBitmap();
    }

    @Test
    public void background() throws Exception {
        createForm();
        AppHost host = new AppHost();
        DesignerActivity designer = openDesigner(host);
        // Opens the background popup, whose first page is the colour grid.
        click(host, designer.findViewById(R.id.submenu_designer_default_choose_background_imagebutton));
        String tag = "DesignerActivity.BackgroundDialog";

        // colour tab
        GridView grid = (GridView) popupView(designer, tag, R.id.view_popup_colorgrid_gridview);
        // The third swatch; its tag holds its colour as an Integer.
        View swatch = grid.getChildAt(2);
        // Selects it as a tap on the grid item at position 2 would.
        grid.performItemClick(swatch, 2, 2);
        host.settle();
        int color = (Integer) swatch.getTag();
        // The colour is stored as a decimal int and painted on the colour container.
        assertEquals(color, Integer.parseInt(formValue("form_background_color")));
        assertEquals(color, ((ColorDrawable) designer.getBackgroundColorContainer().getBackground()).getColor());

        // image tab: the picked image is stored and shown
        ((ViewPager) popupView(designer, tag, R.id.view_popup_tabs_viewpager)).setCurrentItem(1);
        // Settles so the image page exists before its button is looked up.
        host.settle();
        Uri image = pickableImage("shop.png");
        click(host, popupView(designer, tag, R.id.view_popup_background_image_chooseimage_button));
        pick(host, designer, image);
        // The stored path is the picked file's, and the shown bitmap has no greys, so no blur is
        // applied yet.
        assertEquals(image.getPath(), formValue("form_original_background_file_path"));
        assertEquals(0, greys(shownBitmap(designer.getBackgroundImageContainer())));

        // opacity and blur
        SeekBar opacity = (SeekBar) popupView(designer, tag, R.id.view_popup_background_image_opacity_seekbar);
        SeekBar blur = (SeekBar) popupView(designer, tag, R.id.view_popup_background_image_blur_seekbar);
        // Opacity to 80% along its track, blur to half of it.
        drag(opacity, 0.8f);
        drag(blur, 0.5f);
        host.settle();
        // The opacity progress is what is stored as the alpha and, divided by 100, the image
        // view's alpha.
        int alpha = opacity.getProgress();
        assertTrue(alpha < 100 && blur.getProgress() > 0);
        assertEquals(alpha, Integer.parseInt(formValue("form_background_alpha")));
        // The stored blur is the progress scaled by 100 / 60 with integer division, e.g. a
        // progress of 30 is stored as 50.
        assertEquals(blur.getProgress() * 100 / 60, Integer.parseInt(formValue("form_background_blur")));
        assertEquals(alpha / 100f, designer.getBackgroundImageContainer().getAlpha(), 0.001f);
        assertTrue(greys(shownBitmap(designer.getBackgroundImageContainer())) > 0);

        // the designer opened again shows all of it
        designer = reopen(host, designer);
        // The reopened designer restores the colour, opacity and blurred image from storage.
        assertEquals(color, ((ColorDrawable) designer.getBackgroundColorContainer().getBackground()).getColor());
        assertEquals(alpha / 100f, designer.getBackgroundImageContainer().getAlpha(), 0.001f);
        assertTrue(greys(shownBitmap(designer.getBackgroundImageContainer())) > 0);

        // delete
        click(host, designer.findViewById(R.id.submenu_designer_default_choose_background_imagebutton));
        // Deleting clears the stored path to an empty string and removes the drawable.
        click(host, popupView(designer, tag, R.id.view_popup_background_image_delete_button));
        assertEquals("", formValue("form_original_background_file_path"));
        assertNull(designer.getBackgroundImageContainer().getDrawable());
    }

    @Test
    public void backgroundLoadsOvertaken() throws Exception {
        createForm();
        AppHost host = new AppHost();
        DesignerActivity designer = openDesigner(host);

        // an image as large as the background is shown at its full size
        ImageView background = designer.getBackgroundImageContainer();
        click(host, designer.findViewById(R.id.submenu_designer_default_choose_background_imagebutton));
        String tag = "DesignerActivity.BackgroundDialog";
        ((ViewPager) popupView(designer, tag, R.id.view_popup_tabs_viewpager)).setCurrentItem(1);
        host.settle();
        // An image exactly as large as the background view.
        Uri image = pickableImage("wall.png", background.getWidth(), background.getHeight());
        click(host, popupView(designer, tag, R.id.view_popup_background_image_chooseimage_button));
        pick(host, designer, image);
        assertEquals(background.getWidth(), shownBitmap(background).getWidth());
        closePopup(host, designer, tag);

        // left before its background load has started, and opened again
        PausedExecutorService backgroundLoads = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(backgroundLoads);
        // Two reopens: the designers left behind are destroyed with their loads still queued, and
        // the newest one's load is queued too.
        designer = reopen(host, reopen(host, designer));
        // Runs all queued loads at once, the stale ones included; the newest designer must still
        // show the full-width image.
        backgroundLoads.runAll();
        host.settle();
        assertEquals(background.getWidth(), shownBitmap(designer.getBackgroundImageContainer()).getWidth());

        // deleted while the turned designer still loads it for the new orientation: it stays deleted
        RuntimeEnvironment.setQualifiers("+port");
        designer = sDesigner.configurationChange().visible().get();
        host.settle();
        click(host, designer.findViewById(R.id.submenu_designer_default_choose_background_imagebutton));
        // Deletes while the load for the turned designer is still queued.
        click(host, popupView(designer, tag, R.id.view_popup_background_image_delete_button));
        // The queued load finishes only after the delete; the stored path and the view must stay
        // empty.
        backgroundLoads.runAll();
        // Restores the default executor before settling, so later tasks run as usual.
        ShadowPausedAsyncTask.overrideExecutor(null);
        host.settle();
        assertEquals("", formValue("form_original_background_file_path"));
        assertNull(designer.getBackgroundImageContainer().getDrawable());
    }

    @Test
    public void logo() throws Exception {
        createForm();
        AppHost host = new AppHost();
        DesignerActivity designer = openDesigner(host);
        ImageView logo = (ImageView) designer.findViewById(R.id.activity_designer_center_logo_imageview);
        // Taps the centre logo before using the logo submenu's buttons.
        click(host, designer.findViewById(R.id.activity_designer_center_logo_container));
        click(host, designer.findViewById(R.id.submenu_designer_logo_choose_image_imagebutton));
        Uri image = pickableImage("logo.png");
        String tag = "DesignerActivity.LogoImageDialog";
        click(host, popupView(designer, tag, R.id.view_popup_logo_image_chooseimage_button));
        pick(host, designer, image);
        // The picked path is stored, and the popup's delete button becomes enabled.
        assertEquals(image.getPath(), formValue("form_logo_path"));
        assertTrue(popupView(designer, tag, R.id.view_popup_logo_image_delete_button).isEnabled());
        assertTrue(logo.getDrawable() instanceof BitmapDrawable);

        // hide: stored, and the designer dims the logo
        click(host, designer.findViewById(R.id.submenu_designer_logo_visibility_compoundhintimagebutton));
        // Hiding stores "0" and dims the logo to alpha 0.33 instead of removing it.
        assertEquals("0", formValue("form_logo_visibility"));
        assertEquals(0.33f, logo.getAlpha(), 0.001f);

        designer = reopen(host, designer);
        // A new designer has new views, so the logo is looked up again.
        logo = (ImageView) designer.findViewById(R.id.activity_designer_center_logo_imageview);
        assertTrue(logo.getDrawable() instanceof BitmapDrawable);
        assertEquals(0.33f, logo.getAlpha(), 0.001f);

        // show again, then delete
        click(host, designer.findViewById(R.id.activity_designer_center_logo_container));
        click(host, designer.findViewById(R.id.submenu_designer_logo_visibility_compoundhintimagebutton));
        // Showing it again stores "1" and restores full alpha.
        assertEquals("1", formValue("form_logo_visibility"));
        assertEquals(1f, logo.getAlpha(), 0.001f);
        click(host, designer.findViewById(R.id.submenu_designer_logo_choose_image_imagebutton));
        click(host, popupView(designer, tag, R.id.view_popup_logo_image_delete_button));
        assertEquals("", formValue("form_logo_path"));
        // After delete the path is empty and the logo falls back to the placeholder drawable
        // resource.
        assertEquals(R.drawable.placeholder_logo, shadowOf(logo.getDrawable()).getCreatedFromResId());
    }

    /**
     * Types over the selected text of the field in edit mode, as the keyboard does, then, a
     * moment later, ends editing with the back key.
     */
    private static void type(AppHost host, DesignerActivity designer, int id, String text) {
        EditText editText = (EditText) designer.findViewById(id);
        // Edit mode must already be active, with focus on this field.
        assertTrue(editText.hasFocus());
        // Replaces from selection start to end, so whatever is selected is overwritten; an empty
        // text clears the selection.
        editText.getText().replace(editText.getSelectionStart(), editText.getSelectionEnd(), text);
        host.settle();
        // Sent through dispatchKeyEventPreIme, the path a back press takes while the keyboard is
        // up.
        designer.getWindow().getDecorView().dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        host.settle();
    }

    @Test
    public void texts() throws Exception {
        createForm();
        AppHost host = new AppHost();
        DesignerActivity designer = openDesigner(host);
        // A long click on the title starts editing it in place.
        assertTrue(designer.findViewById(R.id.activity_designer_form_title_text_container).performLongClick());
        type(host, designer, R.id.activity_designer_form_title_designeredittext, "Book news");
        // The message is edited through its submenu's edit button instead.
        click(host, designer.findViewById(R.id.activity_designer_rm_message_text_container));
        click(host, designer.findViewById(R.id.submenu_designer_text_edit_text_imagebutton));
        type(host, designer, R.id.activity_designer_form_message_designeredittext, "");
        assertTrue(designer.findViewById(R.id.activity_designer_button_container).performLongClick());
        // An empty button text is refused: the stored text stays "Sign up" and a warning toast
        // shows, while the empty message is kept.
        type(host, designer, R.id.activity_designer_form_button_designeredittext, "");
        assertEquals("Book news", formValue("form_title_text"));
        assertEquals("", formValue("form_message_text"));
        assertEquals("Sign up", formValue("form_button_text"));
        assertEquals(designer.getString(R.string.empty_button_text_warning), ShadowToast.getTextOfLatestToast());

        designer = reopen(host, designer);
        assertEquals("Book news", designer.getTitleTextView().getText().toString());
        assertEquals("", designer.getMessageTextView().getText().toString());
        assertEquals("Sign up", designer.getButton().getText().toString());
    }

    @Test
    public void textColorsAndStyle() throws Exception {
        createForm();
        AppHost host = new AppHost();
        DesignerActivity designer = openDesigner(host);
        click(host, designer.findViewById(R.id.activity_designer_form_title_text_container));
        click(host, designer.findViewById(R.id.submenu_designer_text_pick_color_imagebutton));
        GridView grid = (GridView) popupView(designer, "DesignerActivity.ColorPickerDialog", R.id.view_popup_colorgrid_gridview);
        // The second swatch becomes the title colour.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        host.settle();
        int titleColor = (Integer) grid.getChildAt(1).getTag();
        assertEquals(titleColor, Integer.parseInt(formValue("form_title_text_color")));
        assertEquals(titleColor, designer.getTitleTextView().getCurrentTextColor());

        // The colour popup is closed before the style popup opens.
        closePopup(host, designer, "DesignerActivity.ColorPickerDialog");

        // title style: Roboto, italic, underlined; Futura has no italic face
        click(host, designer.findViewById(R.id.submenu_designer_text_style_text_imagebutton));
        String tag = "DesignerActivity.TextStylerDialog";
        // Italic is asked for on Futura first; the stored font value checked next shows the
        // outcome.
        click(host, popupView(designer, tag, R.id.view_popup_text_styler_dropdown_italic_imagebutton));
        assertEquals("10Futura", formValue("form_title_text_font"));
        Spinner families = (Spinner) popupView(designer, tag, R.id.view_popup_text_styler_font_spinner);
        families.performClick();
        // Position 1 of the family list.
        families.setSelection(1);
        host.settle();
        click(host, popupView(designer, tag, R.id.view_popup_text_styler_dropdown_italic_imagebutton));
        click(host, popupView(designer, tag, R.id.view_popup_text_styler_dropdown_underline_imagebutton));
        // Roboto keeps italic and underline, and the title's typeface becomes bold italic.
        assertEquals("31Roboto", formValue("form_title_text_font"));
        assertEquals(Typeface.BOLD_ITALIC, designer.getTitleTextView().getTypeface().getStyle());
        // back to Futura, which has no bold italic face: bold and italic are dropped
        families.setSelection(0);
        host.settle();
        assertEquals("01Futura", formValue("form_title_text_font"));

        closePopup(host, designer, tag);

        // button colours, from the two tabs of the button colour popup
        click(host, designer.findViewById(R.id.activity_designer_button_container));
        click(host, designer.findViewById(R.id.submenu_designer_text_pick_color_imagebutton));
        tag = "DesignerActivity.ColorPickerDialog";
        // The button colour popup is a pager of two pages, background colours first and text
        // colours second; both pages must exist as children for these lookups.
        ViewGroup pages = (ViewGroup) popupView(designer, tag, R.id.view_popup_tabs_viewpager);
        grid = (GridView) pages.getChildAt(0).findViewById(R.id.view_popup_colorgrid_gridview);
        grid.performItemClick(grid.getChildAt(3), 3, 3);
        GridView textGrid = (GridView) pages.getChildAt(1).findViewById(R.id.view_popup_colorgrid_gridview);
        textGrid.performItemClick(textGrid.getChildAt(0), 0, 0);
        host.settle();
        // Read after settling; each swatch's tag is its colour.
        int buttonColor = (Integer) grid.getChildAt(3).getTag();
        int buttonTextColor = (Integer) textGrid.getChildAt(0).getTag();
        assertEquals(buttonColor, Integer.parseInt(formValue("form_button_background_color")));
        assertEquals(buttonTextColor, Integer.parseInt(formValue("form_button_text_color")));

        designer = reopen(host, designer);
        TextView title = designer.getTitleTextView();
        assertEquals(titleColor, title.getCurrentTextColor());
        // With bold and italic dropped on Futura, the restored title is plain but keeps its
        // underline flag.
        assertEquals(Typeface.NORMAL, title.getTypeface().getStyle());
        assertTrue((title.getPaintFlags() & Paint.UNDERLINE_TEXT_FLAG) != 0);
        assertEquals(buttonTextColor, designer.getButton().getCurrentTextColor());
        // The button background is a ripple whose first layer insets a gradient shape; that
        // shape's fill is the stored button colour.
        Drawable fill = ((InsetDrawable) ((RippleDrawable) designer.getButton().getBackground()).getDrawable(0)).getDrawable();
        assertEquals(buttonColor, ((GradientDrawable) fill).getColor().getDefaultColor());
    }

    private static boolean isCheckedRadio(View summaryRadioButton) {
        ImageView icon = (ImageView) summaryRadioButton.findViewById(R.id.view_summary_icon_imageview);
        // A summary radio button counts as checked when its icon was made from the platform's
        // radiobutton_on_background drawable.
        return shadowOf(icon.getDrawable()).getCreatedFromResId() == android.R.drawable.radiobutton_on_background;
    }

    @Test
    public void formSettings() throws Exception {
        createForm();
        AppHost host = new AppHost();
        DesignerActivity designer = openDesigner(host);
        // Right alignment is stored by name and moves the logo from the centre container to the
        // right-hand image view.
        click(host, designer.findViewById(R.id.submenu_designer_default_align_right_imagebutton));
        assertEquals("RIGHT", formValue("form_landscape_alignment"));
        assertEquals(View.VISIBLE, designer.findViewById(R.id.activity_designer_right_logo_imageview).getVisibility());
        assertEquals(View.GONE, designer.findViewById(R.id.activity_designer_center_logo_container).getVisibility());
        click(host, designer.findViewById(R.id.designer_toolbar_settings_imagebutton));
        String tag = "DesignerActivity.FormSettingsDialog";
        // The single opt-in choice is stored at once, before the popup closes.
        click(host, popupView(designer, tag, R.id.view_popup_form_settings_single_summaryradiobutton));
        assertEquals("SINGLE", formValue("form_opt_in_type"));
        closePopup(host, designer, tag);

        designer = reopen(host, designer);
        // After reopening, the right alignment button shows selected and the single radio is
        // checked, the double one not.
        assertTrue(designer.findViewById(R.id.submenu_designer_default_align_right_imagebutton).isSelected());
        assertEquals(View.VISIBLE, designer.findViewById(R.id.activity_designer_right_logo_imageview).getVisibility());
        click(host, designer.findViewById(R.id.designer_toolbar_settings_imagebutton));
        assertTrue(isCheckedRadio(popupView(designer, tag, R.id.view_popup_form_settings_single_summaryradiobutton)));
        assertFalse(isCheckedRadio(popupView(designer, tag, R.id.view_popup_form_settings_double_summaryradiobutton)));

        // reset the design: the alignment goes back to the centre, the opt-in stays
        click(host, popupView(designer, tag, R.id.view_popup_form_settings_reset_summarytextview));
        // Nothing is reset until the confirmation dialog's positive button is pressed.
        click(host, ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("CENTER", formValue("form_landscape_alignment"));
        assertEquals("SINGLE", formValue("form_opt_in_type"));
        assertEquals(View.VISIBLE, designer.findViewById(R.id.activity_designer_center_logo_container).getVisibility());
        assertTrue(designer.findViewById(R.id.submenu_designer_default_align_center_imagebutton).isSelected());
        assertFalse(designer.findViewById(R.id.submenu_designer_default_align_right_imagebutton).isSelected());
    }

    @Test
    public void pickedImageErrors() throws Exception {
        createForm();
        AppHost host = new AppHost();
        DesignerActivity designer = openDesigner(host);
        click(host, designer.findViewById(R.id.submenu_designer_default_choose_background_imagebutton));
        String tag = "DesignerActivity.BackgroundDialog";
        // The same choose button serves all three picks.
        View choose = popupView(designer, tag, R.id.view_popup_background_image_chooseimage_button);
        Uri image = pickableImage("shop.png");

        // no local file behind the Uri
        click(host, choose);
        pick(host, designer, Uri.parse("content://com.example.gallery/images/7"));
        // A toast explains the failure and the stored path stays empty.
        assertEquals(designer.getString(R.string.path_null_toast_invalid_folder), ShadowToast.getTextOfLatestToast());
        assertEquals("", formValue("form_original_background_file_path"));

        // a file that is no image
        File notAnImage = new File(new File(image.getPath()).getParent(), "notes.png");
        // Opening and closing the stream leaves a zero-byte file.
        new FileOutputStream(notAnImage).close();
        click(host, choose);
        pick(host, designer, Uri.fromFile(notAnImage));
        assertEquals("", formValue("form_original_background_file_path"));
        assertNull(designer.getBackgroundImageContainer().getDrawable());

        // the next pick in the same designer still reaches the image tab
        click(host, choose);
        pick(host, designer, image);
        // The good image is then stored as usual.
        assertEquals(image.getPath(), formValue("form_original_background_file_path"));
    }

    @Test
    public void colorHexCode() throws Exception {
        createForm();
        AppHost host = new AppHost();
        DesignerActivity designer = openDesigner(host);
        click(host, designer.findViewById(R.id.activity_designer_rm_message_text_container));
        click(host, designer.findViewById(R.id.submenu_designer_text_pick_color_imagebutton));
        EditText hex = (EditText) popupView(designer, "DesignerActivity.ColorPickerDialog",
                R.id.view_popup_color_grid_hexcode_edittext);
        // Three hex digits typed but not confirmed: the stored colour is still white.
        hex.setText("f0a");
        assertEquals(String.valueOf(Color.WHITE), formValue("form_message_text_color"));
        // Done applies the code: three digits expand by doubling each, f0a to #ff00aa, stored with
        // full alpha as 0xffff00aa.
        hex.onEditorAction(EditorInfo.IME_ACTION_DONE);
        host.settle();
        assertEquals("#ff00aa", hex.getText().toString());
        assertEquals(String.valueOf(0xffff00aa), formValue("form_message_text_color"));
        assertEquals(0xffff00aa, designer.getMessageTextView().getCurrentTextColor());

        // a character that is no hex digit is refused
        hex.append("g");
        // The text is unchanged after the append, so the letter was dropped.
        assertEquals("#ff00aa", hex.getText().toString());
    }
}
