/*
 * Lets the user draw on the edit image from external storage, with a colour popup anchored to the
 * pen button and a size popup anchored to the eraser button. onCreateView inflates the screen and
 * both popup layouts, then starts an uncached Picasso load. Only after the bitmap arrives does
 * init wire the popups, seek bars and buttons and setImage size the drawing area. Colours and seek
 * bar positions are saved through RenvetoManager when the popups close. While resumed,
 * onOptionSelect scales the drawing back to the source size and hands it to onBitmapSavedListener.
 */
package com.synozo.android.fragments;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.synozo.android.R;
import com.synozo.android.activities.RenvetoManager;
import com.synozo.android.constants.ApplicationConstants;
import com.synozo.android.utils.ImageUtility;
import com.synozo.android.views.custom.ColorBox;
import com.synozo.android.views.custom.SineWave;
import com.synozo.android.views.quickaction.BetterPopupSide;
import com.synozo.android.views.quickaction.BetterPopupWindow;

import java.io.File;
import java.util.List;

public class DoodleFragment extends Fragment implements View.OnClickListener, OptionListener
{
    private View rootView;
    private Bitmap sourceBitmap;
    /**
     * Vertical offset passed to showLikePopupMenu for both popups; init sets it to 0.
     */
    private int yOffset;
    private PaintView mPaintView;

    //Main Panel
    private ImageButton mPenButton;
    private ImageButton mEraserButton;
    private ImageButton undoButton;
    private ImageButton redoButton;
    private LinearLayout optionsParent;

    //Colour Selection
    private BetterPopupWindow colorSpectrumPopup;
    private View layoutColorSelectionPopup;
    private SeekBar pointSizeColor;
    private SineWave pointSizeColorLine;
    private SeekBar colorSelector;
    private ColorBox currentColor;

    //Recent Colours
    private List<Integer> recentColorList;
    private ColorBox colorBox1;
    private ColorBox colorBox2;
    private ColorBox colorBox3;
    private ColorBox colorBox4;
    private ColorBox colorBox5;
    /**
     * The five boxes in order, showing recentColorList entries 0 to 4. The array is used to give
     * each box the same click handler.
     */
    private ColorBox[] colorBoxes;

    //Size Selection
    private BetterPopupSide pointSizePopup;
    private View layoutSizeSelectionPopup;
    private SeekBar pointSize;
    private SineWave pointSizeLine;

    //Cross/Tick
    private Button btnCrossBrush;
    private Button btnCrossEraser;

    private Target target;
    private float mDensity;
    private onBitmapSavedListener onBitmapSavedListener;
    /**
     * Colour picked in the colour popup but not yet written to the history; Color.TRANSPARENT
     * means nothing is pending. The spectrum seek bar only produces opaque colours, so a colour
     * picked there never equals this marker.
     */
    private int recentColor = Color.TRANSPARENT;
    /**
     * Set true in onCreate and onResume. While paused, onOptionSelect does nothing for this
     * instance.
     */
    private boolean activeFragment;

    private View paintViewParent;
    /**
     * May be null; onDoodleStarted checks it before use.
     */
    private DisabilityListener disabilityListener;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // onResume turns it true again after each onPause.
        activeFragment = true;
    }

    public void setDisabilityListener(DisabilityListener disabilityListener)
    {
        this.disabilityListener = disabilityListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The popup layouts are inflated without being attached so that init can find their views
        // once the bitmap has loaded.
        rootView = inflater.inflate(R.layout.fragment_image_doodle, container, false);
        layoutColorSelectionPopup = inflater.inflate(R.layout.popup_doodle_palette, container, false);
        layoutSizeSelectionPopup = inflater.inflate(R.layout.popup_doodle_pointsize, container, false);
        paintViewParent = rootView.findViewById(R.id.paintViewParent);

        mPaintView = rootView.findViewById(R.id.paintView);

        mPenButton = rootView.findViewById(R.id.btnBrush);
        mEraserButton = rootView.findViewById(R.id.btnEraser);
        undoButton = rootView.findViewById(R.id.btnUndo);
        redoButton = rootView.findViewById(R.id.btnRedo);

        // Undo and redo start disabled and are enabled later by the paint view's callbacks.
        disbleButtons();
        // Read before the load because init and updateRecentColorBoxes index into this list.
        recentColorList = RenvetoManager.getRecentColors();

        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + ApplicationConstants.EDIT_IMAGE_PATH);
        // Held in a field because Picasso keeps only a weak reference to targets.
        target = new Target()
        {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom)
            {
                sourceBitmap = bitmap;
                // All wiring waits for the bitmap, so until it arrives the pen, eraser, undo and
                // redo buttons have no click listener.
                init();
                updateUI();
                setImage();
            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable)
            {
                // A failed load closes the host activity.
                getActivity().finish();
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable)
            {

            }
        };
        // NO_CACHE makes Picasso decode the file's current content instead of reusing a bitmap
        // cached from an earlier load of the same path.
        Picasso.get()
                .load(file)
                .memoryPolicy(MemoryPolicy.NO_CACHE)
                .into(target);
        return rootView;
    }

    /**
     * Only undo is turned on here; redo stays as the onRedoEnabled callback last set it.
     */
    private void enableButtons()
    {
        undoButton.setEnabled(true);
    }

    private void disbleButtons()
    {
        undoButton.setEnabled(false);
        redoButton.setEnabled(false);
    }

    /**
     * Runs from onBitmapLoaded. It finds the popup views, restores colour and sizes from
     * RenvetoManager, builds both popups and attaches the button listeners.
     */
    private void init()
    {
        colorBox1 = layoutColorSelectionPopup.findViewById(R.id.colorBox1);
        colorBox2 = layoutColorSelectionPopup.findViewById(R.id.colorBox2);
        colorBox3 = layoutColorSelectionPopup.findViewById(R.id.colorBox3);
        colorBox4 = layoutColorSelectionPopup.findViewById(R.id.colorBox4);
        colorBox5 = layoutColorSelectionPopup.findViewById(R.id.colorBox5);
        colorBoxes = new ColorBox[]{colorBox1, colorBox2, colorBox3, colorBox4, colorBox5};
        for (ColorBox colorBox : colorBoxes)
        {
            colorBox.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    updateCurrentColorFromRecent(v);
                }
            });
        }
        pointSize = layoutSizeSelectionPopup.findViewById(R.id.pointSize);
        pointSizeLine = layoutSizeSelectionPopup.findViewById(R.id.pointSizeCurrent);
        pointSizeColor = layoutColorSelectionPopup.findViewById(R.id.pointSizeColor);
        pointSizeColorLine = layoutColorSelectionPopup.findViewById(R.id.pointSizeColorCurrent);
        currentColor = layoutColorSelectionPopup.findViewById(R.id.colorBoxCurrent);
        colorSelector = layoutColorSelectionPopup.findViewById(R.id.colorSpectrum);
        if (recentColorList.size() > 0)
        {
            // The last entry is the newest, because the dismiss handler appends at the end; for a
            // history of a, b, c, d, e the colour e is restored.
            recentColor = recentColorList.get(recentColorList.size() - 1);
            mPaintView.setPaintColor(recentColor);
            pointSizeColorLine.updateStrokeColor(recentColor);
            currentColor.setFillColor(recentColor);
        }
        else
            mPaintView.setPaintColor(Color.BLACK);
        mPaintView.setOnDoodleStartedListener(new onDoodleStartedListener()
        {
            // The first stroke enables undo and lets the host enable its top tick and cross, if a
            // DisabilityListener was set.
            @Override
            public void onDoodleStarted()
            {
                enableCrossTick();
                enableButtons();
                if (disabilityListener != null)
                    disabilityListener.enableTopTickCross();
            }

            @Override
            public void onUndoEnabled(boolean isUndoEnabled)
            {
                undoButton.setEnabled(isUndoEnabled);
            }

            @Override
            public void onRedoEnabled(boolean isRedoEnabled)
            {
                redoButton.setEnabled(isRedoEnabled);
            }
        });
        // This also resets recentColor to transparent, so the colour restored above is not added to the
        // history again on the next dismiss.
        updateRecentColorBoxes();
        yOffset = 0;
        btnCrossEraser = layoutSizeSelectionPopup.findViewById(R.id.btnCrossEraser);
        btnCrossEraser.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                pointSizePopup.dismiss();
            }
        });
        btnCrossBrush = layoutColorSelectionPopup.findViewById(R.id.btnCrossBrush);
        btnCrossBrush.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                colorSpectrumPopup.dismiss();
            }
        });
        pointSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // The width is offset by 5, so progress 0 gives a 5-pixel eraser and progress 20
                // gives 25. The eraser width is set separately from the brush width.
                mPaintView.setStrokeWidthEraser(progress + 5);
                pointSizeLine.setStrokeWidth(progress + 5);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {

            }
        });
        pointSizeColor.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // The same +5 offset applies to the brush, and pointSizeColorLine previews the
                // width inside the colour popup.
                mPaintView.setStrokeWidth(progress + 5);
                pointSizeColorLine.setStrokeWidth(progress + 5);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {

            }
        });
        // Saved values are applied only when zero or more, so a negative value keeps the layout's
        // default. The size listeners are already attached, so a restored value that differs from
        // the current progress also reaches mPaintView.
        int pointSizeEraser = RenvetoManager.getPointSizeEraser();
        if (pointSizeEraser >= 0)
            pointSize.setProgress(pointSizeEraser);
        int pointSizeColorProgress = RenvetoManager.getPointSizeColor();
        if (pointSizeColorProgress >= 0)
            pointSizeColor.setProgress(pointSizeColorProgress);
        // The spectrum is restored before its listener is attached. Restoring therefore moves the
        // thumb without changing the paint colour or recentColor, which come from recentColorList
        // above.
        int colorSelectorProgress = RenvetoManager.getColorSelectorProgress();
        if (colorSelectorProgress >= 0)
            colorSelector.setProgress(colorSelectorProgress);
        colorSelector.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // 0..100 is a grey scale, above 100 the hue runs backwards from 360
                int color;
                // For example, progress 50 gives HSV (0, 0, 0.5), a mid grey; 100 gives white; 101
                // gives hue 359; 160 gives hue 300; and 460 gives hue 0, pure red. Both branches
                // produce alpha 255.
                if (progress > 100)
                    color = Color.HSVToColor(255, new float[]{360 - (progress - 100), 1, 1});
                else
                    color = Color.HSVToColor(new float[]{0, 0, (float) progress / 100});
                mPaintView.setPaintColor(color);
                currentColor.setFillColor(color);
                pointSizeColorLine.updateStrokeColor(color);
                // The colour is marked as pending, so closing the popup adds it to the history.
                recentColor = color;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {

            }
        });
        colorSpectrumPopup = new BetterPopupWindow(mPenButton);
        colorSpectrumPopup.setContentView(layoutColorSelectionPopup);
        colorSpectrumPopup.setOnDismissListener(new PopupWindow.OnDismissListener()
        {
            @Override
            public void onDismiss()
            {
                // Transparent means no colour was picked since the last save, so the history is left as is.
                if (recentColor == Color.TRANSPARENT)
                    return;
                // Appending and then removing index 0 drops the oldest colour; for example, a, b,
                // c, d, e plus f becomes b, c, d, e, f. The brush size and spectrum position are
                // saved only on this path, that is, when a new colour is pending.
                recentColorList.add(recentColor);
                recentColorList.remove(0);
                // Refreshing the boxes also clears recentColor, so closing the popup again without
                // a new pick leaves the history unchanged.
                updateRecentColorBoxes();
                RenvetoManager.setRecentColors(recentColorList);
                RenvetoManager.setPointSizeColor(pointSizeColor.getProgress());
                RenvetoManager.setColorSelectorProgress(colorSelector.getProgress());
            }
        });
        pointSizePopup = new BetterPopupSide(mEraserButton);
        pointSizePopup.setContentView(layoutSizeSelectionPopup);
        pointSizePopup.setOnDismissListener(new PopupWindow.OnDismissListener()
        {
            @Override
            public void onDismiss()
            {
                // The eraser size is saved on every close of its popup, unlike the brush size.
                RenvetoManager.setPointSizeEraser(pointSize.getProgress());
            }
        });
        mPenButton.setOnClickListener(this);
        mEraserButton.setOnClickListener(this);
        undoButton.setOnClickListener(this);
        redoButton.setOnClickListener(this);
    }

    private void disableCrossTick()
    {
    }

    private void enableCrossTick()
    {
    }

    /**
     * Applies a recent box's colour to the paint view and previews and moves the spectrum thumb to
     * match. The colour is marked pending, so the dismiss handler appends it as the newest entry
     * even though it is already in the history.
     */
    private void updateCurrentColorFromRecent(View v)
    {
        try
        {
            ColorBox colorBox = (ColorBox) v;
            mPaintView.setPaintColor(colorBox.getFillColor());
            currentColor.setFillColor(colorBox.getFillColor());
            pointSizeColorLine.updateStrokeColor(colorBox.getFillColor());
            float[] hsv = new float[]{0, 0, 0};
            Color.colorToHSV(colorBox.getFillColor(), hsv);
            // map the colour back to the position on the spectrum seek bar
            int progress;
            // Zero hue and zero saturation means a grey, whose value gives the progress, e.g. 0.5
            // gives 50. Otherwise progress is 360 minus the hue plus 100, e.g. hue 300 gives 160
            // and pure red gives 460. The int cast truncates, so a value of 0.499 gives 49.
            if (hsv[0] == 0 && hsv[1] == 0)
                progress = (int) (hsv[2] * 100);
            else
                progress = (int) ((hsv[0] - 360) * -1 + 100);
            colorSelector.setProgress(progress);
            recentColor = colorBox.getFillColor();
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Reads indexes 0 to 4, so recentColorList must hold at least five entries. Box 1 shows the
     * oldest colour and box 5 the newest.
     */
    public void updateRecentColorBoxes()
    {
        colorBox1.setFillColor(recentColorList.get(0));
        colorBox2.setFillColor(recentColorList.get(1));
        colorBox3.setFillColor(recentColorList.get(2));
        colorBox4.setFillColor(recentColorList.get(3));
        colorBox5.setFillColor(recentColorList.get(4));
        recentColor = Color.TRANSPARENT;
    }

    private void updateUI()
    {
        this.mPaintView.isPainting();
    }

    private void setImage()
    {
        // Scales the bitmap to fit the display width and the height of mainLayout minus the bottom
        // toolbar and action bar. For example, with a 1080-pixel width, a 2160x1440 bitmap and a
        // maxHeight of 1500, widthScale is 0.5 and heightScale about 1.04. The scale is 0.5, so
        // the parent becomes 1080x720. Using one scale for both axes keeps the aspect ratio.
        final Point screenDimens = ImageUtility.getDeviceDisplaySize();
        View bottomToolbar = getActivity().findViewById(R.id.bottomToolbar);
        View mainLayout = getActivity().findViewById(R.id.mainLayout);
        int maxHeight = mainLayout.getHeight() - bottomToolbar.getHeight() - getResources().getDimensionPixelSize(R.dimen.actionbar_height);
        float widthScale = (float) screenDimens.x / sourceBitmap.getWidth();
        float heightScale = (float) maxHeight / sourceBitmap.getHeight();
        float scale = Math.min(widthScale, heightScale);
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        // The resized bitmap only supplies the width and height for paintViewParent; mPaintView
        // itself receives the full-size sourceBitmap.
        Bitmap resizedBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), matrix, true);
        int width = resizedBitmap.getWidth();
        int height = resizedBitmap.getHeight();
        ViewGroup.LayoutParams params = paintViewParent.getLayoutParams();
        params.width = width;
        params.height = height;
        paintViewParent.setLayoutParams(params);
        mPaintView.setBitmap(sourceBitmap);
        mPaintView.setImageBitmap(sourceBitmap);
        mPaintView.setBackgroundColor(Color.BLACK);
    }

    private int[] buildHueColorArray()
    {
        int[] hue = new int[361];
        int[] gray = new int[101];
        int temp = 0;
        int[] results = new int[hue.length + gray.length];
        for (int i = 0; i <= gray.length - 1; i++)
        {
            gray[temp] = Color.HSVToColor(new float[]{0, 0, (float) i / 100});
            temp++;
        }
        temp = 0;
        for (int i = hue.length - 1; i >= 0; i--)
        {
            hue[temp] = Color.HSVToColor(new float[]{i, 0.9f, 0.9f});
            temp++;
        }
        System.arraycopy(gray, 0, results, 0, gray.length);
        System.arraycopy(hue, 0, results, gray.length, hue.length);
        return results;
    }

    /**
     * The pen switches the paint view into painting mode and opens the colour popup. The eraser
     * switches painting off and opens the size popup.
     */
    @Override
    public void onClick(View v)
    {

        if (v instanceof ImageButton)
        {
            if (mPenButton == v)
            {
                mPaintView.setPainting(true);
                colorSpectrumPopup.showLikePopupMenu(0, yOffset);
                updateUI();
            }
            else if (mEraserButton == v)
            {
                mPaintView.setPainting(false);
                pointSizePopup.showLikePopupMenu(0, yOffset);
                updateUI();
            }
            else if (undoButton == v)
            {
            }
            else if (redoButton == v)
            {
            }
        }
    }

    /**
     * Without a listener, onOptionSelect produces no bitmap.
     */
    public void setOnBitmapSavedListener(onBitmapSavedListener onBitmapSavedListener)
    {
        this.onBitmapSavedListener = onBitmapSavedListener;
    }

    @Override
    public void onOptionSelect(int option)
    {
        if (!activeFragment) return;
        // Nothing is emitted until the bitmap has loaded and a listener is set.
        if (sourceBitmap != null && mPaintView != null && onBitmapSavedListener != null)
        {
            // The drawing cache is at the on-screen size. Scaling it to the source dimensions,
            // e.g. 1080x720 back to 2160x1440 with filtering off, gives the listener an image the
            // size of the original file.
            Bitmap paintBitmap = mPaintView.getDrawingCache();
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(paintBitmap, sourceBitmap.getWidth(), sourceBitmap.getHeight(), false);
            onBitmapSavedListener.onBitmapSaved(scaledBitmap);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        activeFragment = true;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        activeFragment = false;
    }
}
