package allen.town.focus.reader.ui.fragment;

import allen.town.focus.reader.MyApp;
import allen.town.focus.reader.R;
import allen.town.focus.reader.ui.dialog.ButtonColorHelper;
import allen.town.focus.reader.util.ThemeUtils;
import allen.town.focus.reader.util.JsonHelper;

import android.app.Dialog;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.SwitchCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.List;

/**
 * Dialog for editing the custom domain list and its on/off switch. The list is kept in settings as
 * JSON and saved in full after every add or delete.
 */
public class EditCustomDomainFragment extends AppCompatDialogFragment {
    @BindView(R.id.list)
    ListView listView;
    @BindView(R.id.switch_btn)
    SwitchCompat switchBtn;
    private List<String> domains;

    public EditCustomDomainFragment() {
    }

    private void onSwitchChanged(final CompoundButton view,
                                 final boolean value) {
        // The new switch value is written only when this gate check passes.
        if (MyApp.getInstance().isPurchase(getContext(), true))
            MyApp.getPrefs(getContext()).customDomainEnabled.setValue(value);
    }
    
    private void clearImeFlag() {
        // Let the soft keyboard show for the text field inside the dialog
        getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_edit_custom_domain_layout, null);
        ButterKnife.bind(this, contentView);
        
        // Parsed once per dialog creation; adds and deletes change this list in place and then
        // save the whole list.
        domains = JsonHelper.toStringList(MyApp.getPrefs(getContext()).customDomainList.getValue());
        switchBtn.setChecked(MyApp.getPrefs(getContext()).customDomainEnabled.getValue());
        switchBtn.setEnabled(MyApp.getInstance().isPurchase(getContext(), false));
        switchBtn.setOnCheckedChangeListener(this::onSwitchChanged);
        
        listView.setAdapter(new DomainAdapter());
        
        // This is posted instead of called directly because getDialog() has no dialog yet inside
        // onCreateDialog. The zero delay runs it after the dialog has been built.
        listView.postDelayed(this::clearImeFlag, 0);
        
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.custom_domains_title)
                .setView(contentView)
                .create();
        ButtonColorHelper.applyButtonColors(alertDialog);
        return alertDialog;
    }
    
    /**
     * One row per domain, plus a final row with the input field and the add button. An empty list
     * still shows the add row, but a null list shows no rows at all.
     */
    class DomainAdapter extends BaseAdapter {
        PorterDuffColorFilter tintFilter;
        
        {
            tintFilter = new PorterDuffColorFilter(ThemeUtils.getAccentColor(getContext()), PorterDuff.Mode.SRC_IN);
        }
        
        @Override
        public String getItem(int position) {
            // The last position is the add row and has no domain.
            if (position == getCount() - 1)
                return null;
            return domains.get(position);
        }
        
        @Override
        public int getCount() {
            if (domains == null)
                return 0;
            // Example: three domains give a count of 4; positions 0 to 2 are domains and position
            // 3 is the add row.
            return domains.size() + 1;
        }
        
        @Override
        public long getItemId(int position) {
            return position;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position == getCount() - 1) {
                // convertView is not reused, so each call inflates a fresh add row with an empty
                // text field.
                View view1 = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_edit_custom_domain_list_add_item, null);
                AppCompatButton addButton = view1.findViewById(R.id.add_custom_b);
                EditText addEditText = view1.findViewById(R.id.add_custom_et);
                addButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String domain = addEditText.getText().toString().trim();
                        // Blank or whitespace-only input is ignored. Duplicates are not checked,
                        // so the same domain can be added twice.
                        if (TextUtils.isEmpty(domain))
                            return;
                        if (MyApp.getInstance().isPurchase(getContext(), true)) {
                            domains.add(domain);
                            MyApp.getPrefs(getContext()).customDomainList.setValue(JsonHelper.toJson(domains));
                            notifyDataSetChanged();
                        }
                    }
                });
                return view1;
            }
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_edit_custom_domain_list_item, null);
            ImageView imageView = view.findViewById(R.id.delete_domain_iv);
            TextView textView = view.findViewById(R.id.domain_tv);
            textView.setText(getItem(position));
            imageView.setColorFilter(tintFilter);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (MyApp.getInstance().isPurchase(getContext(), true)) {
                        // Removes by the displayed text, so when entries repeat, the first equal
                        // entry is dropped.
                        domains.remove(textView.getText().toString().trim());
                        MyApp.getPrefs(getContext()).customDomainList.setValue(JsonHelper.toJson(domains));
                        notifyDataSetChanged();
                    }
                }
            });
            return view;
        }
    }
}
