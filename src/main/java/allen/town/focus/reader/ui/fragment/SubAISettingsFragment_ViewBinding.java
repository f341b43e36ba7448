/*
 * Binds six views of the AI settings layout to the fragment's fields by id. Each lookup is
 * required and type-checked. unbind nulls them all, so the fragment keeps no views once its view
 * is gone. The binding holds its target only until unbind, and a second unbind throws
 * IllegalStateException.
 */
package allen.town.focus.reader.ui.fragment;

import allen.town.focus.reader.R;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.SwitchCompat;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class SubAISettingsFragment_ViewBinding implements Unbinder {
  private SubAISettingsFragment target;

  @UiThread
  public SubAISettingsFragment_ViewBinding(SubAISettingsFragment target, View source) {
    this.target = target;

    // A missing id or a wrong view type fails here rather than later, on first use.
    target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
    target.autoCallAICb = Utils.findRequiredViewAsType(source, R.id.bottom_sheet_action_get_ai_text, "field 'autoCallAICb'", SwitchCompat.class);
    target.autoCallAILL = Utils.findRequiredViewAsType(source, R.id.bottom_sheet_action_get_ai_text_l, "field 'autoCallAILL'", LinearLayout.class);
    target.gptModelNameTv = Utils.findRequiredViewAsType(source, R.id.bottom_sheet_action_gpt_model_name, "field 'gptModelNameTv'", EditText.class);
    target.saveB = Utils.findRequiredViewAsType(source, R.id.save, "field 'saveB'", Button.class);
    target.promptText = Utils.findRequiredViewAsType(source, R.id.prompt_text, "field 'promptText'", EditText.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SubAISettingsFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first means any later unbind call hits the check above.
    this.target = null;

    target.title = null;
    target.autoCallAICb = null;
    target.autoCallAILL = null;
    target.gptModelNameTv = null;
    target.saveB = null;
    target.promptText = null;
  }
}
