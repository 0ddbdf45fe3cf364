/*
 * Bottom sheet that asks for a chat user name, with the minimum and maximum length, rules text and
 * allowed pattern read from the current section's stored chat info JSON. On submit the name must
 * reach the minimum length and, when a pattern is set, match it in full; it is then saved to
 * UserPrefs, passed to the listener given through setOnCreateChatUserDialogListener, and the sheet
 * closes. Cancelling the sheet reports onCancelled to the same listener. With no listener set, a
 * submitted name is still saved but nobody is told.
 */
package com.calvabex.fragments;

import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.textfield.TextInputLayout;
import com.calvabex.activity.MFFragmentActivity;
import com.calvabex.database.SectionTable;
import com.calvabex.mflib_common.R;
import com.calvabex.model.SectionContentModel;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.UserPrefs;

import org.json.JSONObject;

public class CreateChatUserBottomSheetDialogFragment extends BottomSheetDialogFragment implements View.OnClickListener
{
    private View rootView;
    private EditText etUserName;
    private TextInputLayout etUserNameLayout;
    /**
     * The default of 2 stays if reading the config fails before this value is set.
     */
    private int minChars = 2;
    /**
     * A regular expression applied with String.matches, so it must match the whole name; null or
     * empty means no pattern check.
     */
    private String allowedCharSet = null;
    private OnCreateChatUserDialogListener onCreateChatUserDialogListener;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.create_chat_user_fragment, container);
        // A missing section entry or bad JSON is logged and the sheet still opens, but every setup
        // step after the failing one is skipped.
        try
        {
            TextView tvTitle = rootView.findViewById(R.id.tvTitle);
            UIUtils.setAppColor(tvTitle);

            SectionHandler.NewsSection section = SectionContentModel.getInstance().getSection();
            SectionTable sectionTable = new SectionTable();
            String videoChatInfo = sectionTable.getVideoChatInfo(section.mSectionId);
            final JSONObject jsonObject = new JSONObject(videoChatInfo);
            // optString gives "" when the key is absent, which turns the pattern check off.
            allowedCharSet = jsonObject.optString("username_charset");
            String userNameRules = jsonObject.optString("username_rules");
            minChars = jsonObject.optInt("username_min_chars", 2);
            int maxChars = jsonObject.optInt("username_max_chars", 32);

            etUserName = rootView.findViewById(R.id.etUserName);
            etUserNameLayout = rootView.findViewById(R.id.etUserNameLayout);
            // The same maximum drives both the counter and the LengthFilter; with the default 32,
            // a 33rd character is dropped as it is typed.
            etUserNameLayout.setCounterMaxLength(maxChars);
            etUserName.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxChars)});
            etUserNameLayout.setCounterTextColor(ColorStateList.valueOf(AppConfig.getAppColorScheme()));
            etUserNameLayout.setDefaultHintTextColor(ColorStateList.valueOf(AppConfig.getAppColorScheme()));
            etUserNameLayout.setBoxStrokeColor(AppConfig.getAppColorScheme());

            if (!TextUtils.isEmpty(userNameRules))
            {
                TextView tvRules = rootView.findViewById(R.id.chatUserNameRules);
                tvRules.setText(userNameRules);
            }

            ImageButton btnSubmit = rootView.findViewById(R.id.btnSubmit);
            btnSubmit.setOnClickListener(this);

            UIUtils.setAppColor(btnSubmit);
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        return rootView;
    }

    public void setOnCreateChatUserDialogListener(OnCreateChatUserDialogListener listener)
    {
        this.onCreateChatUserDialogListener = listener;
    }

    @Override
    public void onClick(View view)
    {
        if (view.getId() == R.id.btnSubmit)
        {
            final String userName = etUserName.getText().toString();
            // Length is checked on the untrimmed text, so with a minimum of 2 a single letter
            // followed by a space passes this check.
            if (userName.length() < minChars)
            {
                String msg = "Username must be minimum " + minChars + " characters long";
                Toast.makeText(rootView.getContext(), msg, Toast.LENGTH_LONG).show();
                return;
            }

            // Without a configured character set any name of the minimum length is allowed.
            if (!TextUtils.isEmpty(this.allowedCharSet) && !userName.matches(this.allowedCharSet))
            {
                // The cast requires the sheet's host to be an MFFragmentActivity.
                final MFFragmentActivity activity = (MFFragmentActivity) getActivity();
                activity.showToast(getString(R.string.userNameError));

                etUserNameLayout.setError(getString(R.string.userNameError));
                // Selecting the rejected name lets the user type straight over it.
                etUserName.selectAll();
                return;
            }

            // Saved before notifying, so the stored name is already current when the listener
            // runs.
            UserPrefs.setChatUserName(userName);

            if (onCreateChatUserDialogListener != null) onCreateChatUserDialogListener.onUsernameCreated(userName);

            dismiss();
        }
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog)
    {
        // onCancel fires for back press or an outside touch but not for dismiss() after submit, so
        // the listener gets onUsernameCreated or onCancelled, never both.
        if (onCreateChatUserDialogListener != null) onCreateChatUserDialogListener.onCancelled();
        super.onCancel(dialog);
    }

    public interface OnCreateChatUserDialogListener
    {
        void onUsernameCreated(String chatUserName);
        void onCancelled();
    }
}
