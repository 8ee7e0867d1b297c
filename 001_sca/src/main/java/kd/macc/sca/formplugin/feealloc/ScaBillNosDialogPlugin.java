/*
 * Dialog for editing bill numbers as multi-line text. The comma-separated "params" value from the
 * caller is shown one per line in "content", and OK returns the edited text to the parent and
 * closes the dialog.
 */
package kd.macc.sca.formplugin.feealloc;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.control.Button;
import kd.bos.form.plugin.AbstractFormPlugin;

public class ScaBillNosDialogPlugin extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[] { "btnok" });
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Button btn = (Button)evt.getSource();
        btn = (Button)evt.getSource();
        String key =  btn.getKey();
        if ("btnok".equalsIgnoreCase(key)) {
            Object value = this.getModel().getValue("content");
            // The parent receives the keys content and operateType, where operateType is set to
            // the button key.
            Map<String,Object> returnData = new HashMap<>(16);
            returnData.put("content",value);
            returnData.put("operateType",key);
            getView().returnDataToParent(returnData);
            getView().close();
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 设置文本编辑器最大文本长度
        HashMap<String, Object> prop = new HashMap<>(1);
        HashMap<String, Integer> editor = new HashMap(1);
        editor.put("maxlength", 1000000);
        prop.put("item", editor);
        this.getView().updateControlMetadata("content", prop);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Object value = getView().getFormShowParameter().getCustomParam("params");
        //转换为展示格式
        value = convertArrayToMultiValue(value);
        this.getModel().setValue("content", value);
    }

    /**
     * Returns null for null or blank input. Otherwise commas become line breaks and outer
     * whitespace is trimmed; for example, "A1,A2" gives "A1\nA2".
     */
    private Object convertArrayToMultiValue(Object value) {
        //多文本展示
        if (value == null || "".equals(value.toString().trim())) {
            return null;
        }
        String str= value.toString().replaceAll(",","\n");
        return str.trim();
    }
}
