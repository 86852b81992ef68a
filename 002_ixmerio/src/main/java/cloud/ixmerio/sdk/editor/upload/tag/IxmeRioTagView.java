/*
 * A hashtag-style tag editor: a flow container holds one TextView per committed tag, followed by
 * an EditText where new tags are typed. Typed text is normalised by a TextWatcher and committed
 * through onEditorAction when it ends in a space, newline or '#', when the IME reports done, or
 * when the input loses focus. Each committed tag is shown with a '#' prefix, while tagValueList
 * stores the text without it. Index-based removal relies on the tag views preceding the input in
 * the container in the same order as tagValueList. At ten tags the input is taken out and editing
 * stops.
 */
package cloud.ixmerio.sdk.editor.upload.tag;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cloud.ixmerio.sdk.R;
import cloud.ixmerio.sdk.common.extension.ViewExtensionKt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Acts as the click, editor-action and key listener for its own input field, so typing, IME
 * actions and the delete key all arrive in the methods below.
 */
public class IxmeRioTagView extends FrameLayout implements View.OnClickListener, TextView.OnEditorActionListener,
        View.OnKeyListener {

    private int tagViewLayoutRes;
    private int inputTagLayoutRes;
    private IxmeRioTagContainerLayout flowLayout;
    private EditText editText;
    /**
     * True while the input EditText is attached as the last child of flowLayout; setEditable keeps
     * this in step with the real child list.
     */
    private boolean isEditableStatus = true;
    private int deleteModeBgRes;
    /**
     * Tag currently marked for deletion; removeSelectedTag and the delete key use it, and onClick
     * restores its background and clears it.
     */
    private TextView lastSelectTagView;
    /**
     * Background captured from the first tag view created, used to restore a tag's look when it
     * stops being selected.
     */
    private Drawable defaultTagBg;
    /**
     * Committed tag texts in display order; an index here matches the same child index in
     * flowLayout.
     */
    private final List<String> tagValueList = new ArrayList<>();
    /**
     * Upper bound on the input's length, enforced in onTextChanged; the leading '#' counts toward
     * it.
     */
    private static final int MAX_LENGTH_TAG = 30;
    private boolean isDelAction = false;
    private TagAddCallback tagAddCallBack;
    private TagDeletedCallback tagDeletedCallback;
    private Boolean isViewMode;
    @Nullable
    private TextWatcher textWatcher = null;
    private FocusedListener focusedListener;


    public interface TagAddCallback {
        public boolean onTagAdd(String tag);
    }

    public interface FocusedListener {
        public void onFocused();
    }

    public interface TagDeletedCallback {
        public void onTagDelete(String tag);
    }


    public IxmeRioTagView(@NonNull Context context) {
        this(context, null);
    }

    public IxmeRioTagView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IxmeRioTagView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.EditTag);
        // The view_mode attribute picks the default tag layout, but a tag_layout attribute still
        // takes precedence in either mode.
        isViewMode = ta.getBoolean(R.styleable.EditTag_view_mode_ixmerio, false);
        if (isViewMode) {
            tagViewLayoutRes = ta.getResourceId(R.styleable.EditTag_tag_layout_ixmerio, R.layout.view_editor_tag_view_mode_ixmerio);
        } else {
            tagViewLayoutRes = ta.getResourceId(R.styleable.EditTag_tag_layout_ixmerio, R.layout.view_editor_tag_ixmerio);
        }
        inputTagLayoutRes = ta.getResourceId(R.styleable.EditTag_input_layout_ixmerio, R.layout.view_editor_input_tag_ixmerio);

        ta.recycle();
        setupView();
        setViewMode(isViewMode);
    }

    private void setupView() {

        flowLayout = new IxmeRioTagContainerLayout(getContext());
        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        flowLayout.setLayoutParams(layoutParams);
        addView(flowLayout);
        addInputTagView();
    }

    private void addInputTagView() {
        // Every programmatic setText below first removes this watcher and then re-adds it, so the
        // rewrite does not call onTextChanged again on its own output.
        textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                String inputText = charSequence.toString();
                String inputTextReplaceTag = inputText.replace("#", "");

                // Input that is a lone space once '#' is stripped, such as "# ", is wiped so a tag
                // can never begin with whitespace.
                if (inputTextReplaceTag.length() == 1 && inputTextReplaceTag.contains(" ")) {
                    editText.getText().clear();
                    return;
                }

                // A second '#' typed right after the prefix collapses back to a single "#".
                if (inputText.startsWith("##")) {
                    editText.removeTextChangedListener(textWatcher);
                    editText.setText("#");
                    editText.setSelection(editText.length());
                    editText.addTextChangedListener(textWatcher);
                }

                // When the first space or newline is the final character, the text is left as is
                // so afterTextChanged can commit it as a tag, for example "#ab " with indexOf 3
                // equal to length-1. Empty text also returns here, because -1 equals 0-1.
                if (inputText.indexOf(" ") == inputText.length() - 1 || inputText.indexOf("\n") == inputText.length() - 1) {
                    return;
                }

                boolean changeText = false;

                // Spaces and line breaks inside a tag become underscores
                while (inputText.contains(" ") || inputText.contains("\n")) {
                    inputText = inputText.replace(" ", "_").replace("\n", "_");
                    changeText = true;
                }

                // Collapses runs of underscores, so "#a  b" becomes "#a__b" and then "#a_b".
                while (inputText.contains("__")) {
                    inputText = inputText.replace("__", "_");
                    changeText = true;
                }

                if (changeText) {
                    editText.removeTextChangedListener(textWatcher);
                    editText.setText(inputText);
                    editText.setSelection(editText.length());
                    editText.addTextChangedListener(textWatcher);
                }

                // Truncates to 30 characters and keeps the cursor at the end.
                if (inputText.length() > MAX_LENGTH_TAG) {
                    editText.removeTextChangedListener(textWatcher);
                    editText.setText(inputText.substring(0, MAX_LENGTH_TAG));
                    editText.setSelection(editText.length());
                    editText.addTextChangedListener(textWatcher);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                String text = editable.toString();
                // A '#' typed after other text ends the current tag: "#abc#" commits "abc". The
                // length check keeps a lone prefix "#" from triggering it.
                if (text.length() > 1 && text.charAt(text.length() - 1) == '#') {
                    onEditorAction(editText, EditorInfo.IME_ACTION_DONE, null);
                }

                if (text.endsWith(" ") || text.endsWith("\n")) {
                    onEditorAction(editText, EditorInfo.IME_ACTION_DONE, null);
                }
            }
        };
        editText = createInputTag(flowLayout);
        // Gives the input a non-null tag so the tag-view touch handler, which only acts on views
        // whose tag is null, can tell it apart from tag views.
        editText.setTag(new Object());
        editText.setOnClickListener(this);
        editText.addTextChangedListener(textWatcher);

        editText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Leaving the field commits any pending text as a tag and drops a leftover lone
                // "#".
                if (!hasFocus) {
                    cleanUpInputTag();
                }
            }
        });

        setupListener();
        flowLayout.addView(editText);
        isEditableStatus = true;
    }

    private void setupListener() {
        editText.setOnEditorActionListener(this);
        editText.setOnKeyListener(this);
    }

    /**
     * The index of the selected view in flowLayout is used directly as the index in tagValueList,
     * which holds only while tag views come before the input in list order. Afterwards the input
     * is restored and focused if the count is below ten.
     */
    private void removeSelectedTag() {
        if (tagValueList.size() > 0 && lastSelectTagView != null) {
            int tagIndex = flowLayout.indexOfChild(lastSelectTagView);
            String removedValue = tagValueList.remove(tagIndex);
            flowLayout.removeView(lastSelectTagView);
            if (tagDeletedCallback != null) {
                tagDeletedCallback.onTagDelete(removedValue);
            }
            lastSelectTagView = null;
            isDelAction = false;
        }
        if (!isLimitCount()) {
            setEditable(true);
            editText.setVisibility(VISIBLE);
            editText.requestFocus();
        }
    }

    /**
     * Tag views only react to a touch release on their right-hand compound drawable, which deletes
     * that tag. In view mode every touch passes through.
     */
    private TextView createTag(ViewGroup parent, final String text) {
        TextView tv = (TextView) LayoutInflater.from(getContext()).inflate(tagViewLayoutRes, parent, false);
        final TextView tagTv = tv;
        tv.setText(text);
        tv.setOnTouchListener(new OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (isViewMode) {
                    return false;
                }

                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    // The hit area is the rightmost strip of the tag, as wide as its right
                    // drawable's bounds.
                    if (motionEvent.getX() >= (tagTv.getWidth() - tagTv.getCompoundDrawables()[2].getBounds().width())) {
                        if (view.getTag() == null) {
                            lastSelectTagView = (TextView) view;
                            removeSelectedTag();
                        }
                        return true;
                    }
                }
                return false;
            }
        });
        return tv;
    }

    private EditText createInputTag(ViewGroup parent) {
        return editText = (EditText) LayoutInflater.from(getContext()).inflate(inputTagLayoutRes, parent, false);
    }

    /**
     * Each value goes through addTag, so the add callback can reject individual entries.
     */
    private void addTagView(List<String> tagValueList) {
        int size = tagValueList.size();
        for (int i = 0; i < size; i++) {
            addTag(tagValueList.get(i));
        }
    }

    private Drawable getDrawableByResId(int resId) {
        return getContext().getResources().getDrawable(resId);
    }

    /**
     * Ten tags is the cap; reaching it hides the input, and the touch handler refuses to reopen
     * it.
     */
    private boolean isLimitCount() {
        return tagValueList.size() >= 10;
    }

    /**
     * Passing a null view to onEditorAction commits the text but keeps the delayed step from
     * re-inserting the "#" prefix.
     */
    private void cleanUpInputTag() {
        onEditorAction(null, EditorInfo.IME_ACTION_DONE, null);
        String inputTagText = editText.getText().toString();
        if (inputTagText.length() == 1 && inputTagText.equals("#")) {
            editText.setText("");
        }
        editText.clearFocus();
    }

    /**
     * Compares value against each stored tag and empties the given input field when a match is
     * found; returns whether a match existed.
     */
    private boolean isTagExist(@NonNull TextView inputTag, String value) {
        boolean isExist = false;
        for (String tagValue : tagValueList) {
            if (tagValue.equals(value)) {
                inputTag.setText("");
                isExist = true;
            }
        }
        return isExist;
    }


    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // delete key pressed
        if (keyCode == KeyEvent.KEYCODE_DEL) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                String tagText = editText.getText().toString();
                if (TextUtils.isEmpty(tagText)) {
                    int tagCount = flowLayout.getChildCount();
                    if (lastSelectTagView == null && tagCount > 1) {
                        flowLayout.removeViewAt(tagCount - 2);

                        if (tagDeletedCallback != null) {
                            // The callback receives the stored value, without the '#' prefix.
                            tagDeletedCallback.onTagDelete(tagValueList.get(tagCount - 2));
                        }

                        tagValueList.remove(tagCount - 2);
                        return true;
                    }
                    removeSelectedTag();
                } else {
                    int index = tagText.length();
                    editText.getText().delete(index, index);
                }
            }
        }
        return false;
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            String tagText = editText.getText().toString().replace("#", "").trim();
            if (!TextUtils.isEmpty(tagText)) {
                if (tagAddCallBack != null && !tagAddCallBack.onTagAdd(tagText)) {
                    return false;
                }


                TextView tagView = createTag(flowLayout, "#" + tagText);
                if (defaultTagBg == null) {
                    defaultTagBg = tagView.getBackground();
                }
                tagView.setOnClickListener(this);
                // Inserted just before the input, which is the last child.
                flowLayout.addView(tagView, flowLayout.getChildCount() - 1);
                tagValueList.add(tagText);
                editText.getText().clear();
                editText.performClick();
                isDelAction = false;
                // The tenth tag removes the input from the layout and finishes editing.
                if (isLimitCount()) {
                    editText.setVisibility(GONE);
                    setEditable(false);
                    done();
                } else {
                    // After 10 ms the input is cleared again, and when the action came from a real
                    // view it is given a fresh "#" prefix with the cursor after it. The null check
                    // covers the posted task running once editText is gone.
                    Handler handler = new Handler();
                    handler.postDelayed(() -> {
                        if (editText == null) {
                            return;
                        }
                        editText.getText().clear();
                        editText.performClick();
                        if (view != null) {
                            editText.setText("#");
                            editText.setSelection(1);
                        }
                    }, 10);
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        if (isViewMode) {
            return;
        }
        // Any click on a tag or the input drops the current selection and restores its default
        // background.
        if (lastSelectTagView != null) {
            lastSelectTagView.setBackground(defaultTagBg);
            lastSelectTagView = null;
        }
    }

    /**
     * Adding re-attaches the input as the last child and focuses it. Removing takes away the last
     * child, which is assumed to be the input, and also resets any selected tag and clears the
     * typed text. The early checks keep the input from being added twice or a tag from being
     * removed by mistake.
     */
    public void setEditable(boolean isEditable) {
        if (isEditable) {
            if (!isEditableStatus) {
                flowLayout.addView(editText);
                editText.requestFocus();
            }
        } else {
            int tagCount = flowLayout.getChildCount();
            if (isEditableStatus && tagCount > 0) {
                flowLayout.removeViewAt(tagCount - 1);
                if (lastSelectTagView != null) {
                    lastSelectTagView.setBackgroundDrawable(defaultTagBg);
                    isDelAction = false;
                    editText.getText().clear();
                }
            }
        }
        isEditableStatus = isEditable;
    }

    /**
     * Unlike onEditorAction, the value is shown and stored exactly as given, with no '#' added or
     * stripped. Empty or rejected values return false. When the input is attached, the tag goes
     * before it; otherwise it is appended at the end.
     */
    public boolean addTag(String tagValue) {
        if (TextUtils.isEmpty(tagValue)) {
            return false;
        }
        if (tagAddCallBack != null && !tagAddCallBack.onTagAdd(tagValue)) {
            return false;
        }
        TextView tagView = createTag(flowLayout, tagValue);
        if (defaultTagBg == null) {
            defaultTagBg = tagView.getBackground();
        }
        tagView.setOnClickListener(this);
        if (isEditableStatus) {
            flowLayout.addView(tagView, flowLayout.getChildCount() - 1);
        } else {
            flowLayout.addView(tagView);
        }
        tagValueList.add(tagValue);
        editText.getText().clear();
        editText.performClick();
        isDelAction = false;
        return true;
    }

    /**
     * Appends to the current tags instead of replacing them.
     */
    public void setTagList(List<String> tagValueList) {
        addTagView(tagValueList);
    }

    /**
     * Returns the live list, so changes made by the caller affect the stored tags directly;
     * getTagArrayList returns a copy instead.
     */
    public List<String> getTagList() {
        return this.tagValueList;
    }

    public ArrayList<String> getTagArrayList() {
        return new ArrayList<>(tagValueList);
    }


    public void setTagAddCallBack(TagAddCallback callBack) {
        tagAddCallBack = callBack;
    }

    public void setTagDeletedCallback(TagDeletedCallback callback) {
        tagDeletedCallback = callback;
    }


    /**
     * Matches each child's displayed text, including its '#', against the given strings. The
     * stored entry is removed under that text, or else with '#' stripped. After every removal the
     * scan restarts from index 0 because later children shift down. The callback receives the
     * displayed text here.
     */
    public void removeTag(String... tagStringList) {
        List<String> tagList = Arrays.asList(tagStringList);
        int tagCount = flowLayout.getChildCount();
        for (int i = 0; i < tagCount; i++) {
            // An empty argument list removes nothing.
            if (tagList.size() > 0) {
                View tagView = flowLayout.getChildAt(i);
                try {
                    String tagValue = ((TextView) tagView).getText().toString();
                    if (tagList.contains(tagValue)) {
                        if (!tagValueList.remove(tagValue)) {
                            tagValueList.remove(tagValue.replace("#", ""));
                        }
                        TagDeletedCallback callBack = tagDeletedCallback;
                        if (callBack != null) {
                            callBack.onTagDelete(tagValue);
                        }
                        flowLayout.removeView(tagView);
                        i = -1;
                        tagCount = flowLayout.getChildCount();
                    }
                } catch (ClassCastException e) {
                    e.printStackTrace();
                    // Scanning stops at the first child that is not a TextView.
                    return;
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are ignored once ten tags exist or in view mode. Otherwise the input is
        // attached, and on press it gets focus, the cursor moves to the end, the keyboard is shown
        // and the focus listener is told.
        if (isLimitCount() || isViewMode) {
            return false;
        }
        setEditable(true);
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            editText.requestFocus();
            editText.setSelection(editText.getText().length());
            ViewExtensionKt.showKeyboard(editText);
            if (focusedListener != null) {
                focusedListener.onFocused();
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * Only a true value has any effect: it hides the input and marks the view as not editable.
     */
    public void setViewMode(Boolean viewMode) {
        if (viewMode) {
            isViewMode = true;
            if (editText != null) {
                editText.setVisibility(GONE);
            }
            isEditableStatus = false;
        }
    }

    public void setFocusedListener(FocusedListener focusedListener) {
        this.focusedListener = focusedListener;
    }

    /**
     * Commits any pending text, clears focus and hides the keyboard.
     */
    public void done() {
        cleanUpInputTag();
        ViewExtensionKt.hideKeyboard(editText);
    }
}
