/*
 * Rewrites the assgrp column of exported list rows, turning stored ids into readable numbers.
 * assgrp holds JSON that maps each flexfield key to a list of value ids. A first pass merges all
 * ids per key across the rows. getMapValues then looks up the number of each flexfield type, and
 * the number of each value in the entity named by its value source. A second pass replaces each
 * row's JSON with "keyNumber:v1,v2;" segments, dropping any key or value that has no number.
 */
package kd.macc.sca.opplugin.feealloc;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class MfgFeeImpSchExportPlugin extends AbstractListPlugin {

    @Override
    public void afterQueryOfExport(AfterQueryOfExportEvent e) {
        Map<String,Set<String>> fiexdSourceMap = new HashMap<>(16);

        Map<String,String> fiexdNumMap = new HashMap<>();
        Map<String, Map<String,String>> fiexdValueNumMap = new HashMap<>();
        DynamicObject[] queryValues = e.getQueryValues();
        // The presence of assgrp is checked on the first row only, which stands for all rows of
        // the export.
        if (queryValues[0].containsProperty("assgrp")) {
            for (DynamicObject dynamicObject : queryValues) {
                String assGrp = dynamicObject.getString("assgrp");
                if (!CadEmptyUtils.isEmpty(assGrp)) {
                    Map<String, List<String>> sourceMap = (Map<String, List<String>>) SerializationUtils.fromJsonString(assGrp, Map.class);
                    for (Map.Entry<String, List<String>> entry : sourceMap.entrySet()) {
                        // Ids are merged into one set per key, so each flexfield's values are
                        // queried once for the whole export instead of once per row.
                        fiexdSourceMap.computeIfAbsent(entry.getKey(), s -> new HashSet<>()).addAll(entry.getValue());
                    }
                }
            }
            getMapValues(fiexdSourceMap, fiexdNumMap, fiexdValueNumMap);
            // Rows are rewritten only when every lookup produced results; otherwise assgrp keeps
            // its raw JSON.
            if (!fiexdSourceMap.isEmpty() && !fiexdNumMap.isEmpty() && !fiexdValueNumMap.isEmpty()) {
                for (DynamicObject dynamicObject : queryValues) {
                    String assGrp = dynamicObject.getString("assgrp");
                    if (!CadEmptyUtils.isEmpty(assGrp)) {
                        Map<String, List<String>> sourceMap = (Map<String, List<String>>) SerializationUtils.fromJsonString(assGrp, Map.class);
                        if (!sourceMap.isEmpty()) {
                            StringBuilder assValue = new StringBuilder();
                            for (Map.Entry<String, List<String>> entry : sourceMap.entrySet()) {
                                String key = entry.getKey();
                                List<String> values = entry.getValue();
                                // The suffix ";" appears only when at least one value was added;
                                // with none, the joiner yields "" and the key is skipped. For
                                // example, a key numbered A01 with values numbered V1 and V2 gives
                                // "A01:V1,V2;".
                                StringJoiner valueJoiner = new StringJoiner(",", "", ";").setEmptyValue("");
                                for (String value : values) {
                                    Map<String, String> map = fiexdValueNumMap.get(key);
                                    if (map != null) {
                                        String val = map.get(value);
                                        if (!CadEmptyUtils.isEmpty(val)) {
                                            valueJoiner.add(val);
                                        }
                                    }
                                }
                                String keyNumber = fiexdNumMap.get(key);
                                String valueNumbers = valueJoiner.toString();
                                if (keyNumber!= null && valueNumbers != null && !"".equals(valueNumbers)) {
                                    assValue.append(keyNumber).append(":").append(valueNumbers);
                                }
                            }
                            // A row whose keys all lack numbers gets an empty string here.
                            dynamicObject.set("assgrp", assValue.toString());
                        }
                    }
                }
            }
        }

    }

    /**
     * 获取辅助项和辅助项对应的辅助属性值的编码
     * @param fiexdSourceMap 辅助项与辅助项值的映射
     * @param fiexdNumMap   key： 辅助项ID， value：辅助项编码
     * @param fiexdValueNumMap key:辅助项ID, value: Map (key:辅助值ID,value:辅助值编码)
     */
    private void getMapValues(Map<String, Set<String>> fiexdSourceMap, Map<String, String> fiexdNumMap, Map<String, Map<String, String>> fiexdValueNumMap) {
        //组装辅助项和辅助项编码映射
        if (!fiexdSourceMap.isEmpty()) {
            QFilter filter = new QFilter("flexfield", "in",  fiexdSourceMap.keySet());
            DynamicObjectCollection asstactType = QueryServiceHelper.query("bd_asstacttype", "flexfield,number,valuesource.number AS entityNum", new QFilter[]{filter});
            for (DynamicObject dynamicObject : asstactType) {
                String flexField = dynamicObject.getString("flexfield");
                String number = dynamicObject.getString("number");
                fiexdNumMap.put(flexField, number);
                String entityNum = dynamicObject.getString("entityNum");
                //辅助项和辅助项对应的值集合
                Set<Long> idSet = fiexdSourceMap.get(flexField).stream().map(Long::parseLong).collect(Collectors.toSet());
                //辅助项值的编码
                QFilter valueNumQf = new QFilter("id", "in", idSet);
                // The value entity comes from valuesource.number. Results are keyed by the id as a
                // string, so they match the strings held in assgrp.
                DynamicObjectCollection values = QueryServiceHelper.query(entityNum, "id, number", new QFilter[]{valueNumQf});
                Map<String, String> valueMap = new HashMap<>(16);
                values.forEach(value -> {
                    String s = valueMap.put(value.getString("id"), value.getString("number"));
                });
                fiexdValueNumMap.put(flexField, valueMap);
            }
        }
    }
}
