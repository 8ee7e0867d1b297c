/*
 * Sorts cost objects into three groups by how far their actual-versus-standard difference rate
 * falls outside a tolerance band the user sets, then shows the three counts as single-slice pie
 * charts and percentage labels. A subclass sets diffType and implements queryData, and builds its
 * query with getDateRange and getOrgFilter. query reads leftoffset, rightoffset and offsetrate
 * from this form's model, so initOffsetInfo must fill them before query runs. afterBindData runs
 * query for the current day, and changes to the date type or custom range run it again. A settings
 * panel, opened and closed through a page-cache flag, saves the band for each user and diffType.
 */
package kd.macc.sca.formplugin.card;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.BindingContext;
import kd.bos.form.chart.ItemValue;
import kd.bos.form.chart.Label;
import kd.bos.form.chart.PieChart;
import kd.bos.form.chart.PieSeries;
import kd.bos.form.chart.Position;
import kd.bos.form.control.Button;
import kd.bos.form.control.Vector;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;
import kd.macc.sca.common.helper.FinishCardHelper;

abstract class AbstractSubeleOffsetCardPlugin extends AbstractFormPlugin
    {
        private static final Log logger = LogFactory.getLog(AbstractSubeleOffsetCardPlugin.class);
        /**
         * Set by the subclass constructor. It selects which saved tolerance row this card loads
         * and updates, and it is written into that row on save.
         */
        protected String diffType;

        @Override
        public void registerListener(EventObject e)
            {
                super.registerListener(e);
                // Buttons with these keys arrive in click. Only "cancel" and "save" have their own
                // branch there.
                super.addClickListeners("setting","cancel","save");
            }

        @Override
        public void click(EventObject e)
            {
                super.click(e);
                // Any Vector click opens or closes the settings panel. Cancel closes it the same
                // way without writing anything, so edited values stay in the model but are not
                // stored.
                if (e.getSource() instanceof Vector)
                    {
                        toggleSetFlex();
                    } else if (e.getSource() instanceof Button)
                    {
                        Button btn = (Button) e.getSource();
                        switch (btn.getKey()) {
                            case "cancel":
                                toggleSetFlex();
                                break;
                            case "save":
                                save();
                                break;
                            default:
                        }
                    }
            }

        /**
         * The panel state is the presence of "setflex" in the page cache. The first call stores
         * "1", shows the panel and locks content, datetype and daterange. The next call removes
         * the flag, hides the panel and unlocks them. Calls must alternate, or the flag and the
         * panel stop matching.
         */
        protected void toggleSetFlex() {
            boolean show = true;
            if(StringUtils.isNotEmpty(getPageCache().get("setflex"))){
                getPageCache().remove("setflex");
                show = false;
            }else{
                getPageCache().put("setflex","1");
            }

            getView().setVisible(show,"setflex");
            getView().setEnable(!show,"content","datetype", "daterange");
        }

        /**
         * All three bounds are inclusive and are compared as doubles. A null value also fails.
         * Checks run in the order left, right, rate, and only the first failure is shown. For
         * example, leftoffset 0.01 fails at once and rightoffset is not checked.
         */
        private boolean check() {
            DynamicObject item = getModel().getDataEntity();
            BigDecimal leftOffset = item.getBigDecimal("leftoffset");
            if (leftOffset == null || leftOffset.doubleValue() > 0 || leftOffset.doubleValue() < -1) {
                getView().showErrorNotification(ResManager.loadKDString("差异率偏差范围左输入值区间为【-1,0】",getClass().getSimpleName()+"AbstractSubeleOffsetCardPlugin_0","macc-sca-form"));
                return false;
            }
            BigDecimal rightOffset = item.getBigDecimal("rightoffset");
            if (rightOffset == null || rightOffset.doubleValue() > 1 || rightOffset.doubleValue() < 0) {
                getView().showErrorNotification(ResManager.loadKDString("差异率偏差范围右输入值区间为【0,1】",getClass().getSimpleName()+"AbstractSubeleOffsetCardPlugin_1","macc-sca-form"));
                return false;
            }
            BigDecimal offsetRate = item.getBigDecimal("offsetrate");
            if (offsetRate == null || offsetRate.doubleValue() > 2 || offsetRate.doubleValue() < 0) {
                getView().showErrorNotification(ResManager.loadKDString("监控比例输入值区间为【0,2】",getClass().getSimpleName()+"AbstractSubeleOffsetCardPlugin_2","macc-sca-form"));
                return false;
            }
            return true;
        }

        protected void save() {
            if (check() == false) {
                return;
            }
            // Looks up the existing row for the current user and diffType, so that a second save
            // updates that row instead of adding another. When nothing matches, a new object is
            // created and filled the same way.
            QFilter filter = new QFilter("user", "=", Long.valueOf(RequestContext.get().getUserId()));
            filter.and("difftype", "=", diffType);
            DynamicObject item = BusinessDataServiceHelper.loadSingle("sca_userfinishoffset", "id,user,difftype,leftoffset,rightoffset,offsetrate",new QFilter[]{filter});
            if (item == null) {
                item = BusinessDataServiceHelper.newDynamicObject("sca_userfinishoffset");
            }
            item.set("user", RequestContext.get().getUserId());
            item.set("leftoffset", getModel().getValue("leftoffset"));
            item.set("rightoffset", getModel().getValue("rightoffset"));
            item.set("offsetrate", getModel().getValue("offsetrate"));
            item.set("difftype", diffType);
            // Stores the model values that check just approved. It then closes the panel and runs
            // the form's refresh operation.
            SaveServiceHelper.save(new DynamicObject[]{item});
            getView().showSuccessNotification(ResManager.loadKDString("设置成功。",getClass().getSimpleName()+"AbstractSubeleOffsetCardPlugin_3","macc-sca-form"));
            toggleSetFlex();
            getView().invokeOperation("refresh");
        }

        @Override
        public void afterCreateNewData(EventObject e)
            {
                initOffsetInfo();
            }

        @Override
        public void afterBindData(EventObject e)
            {
                super.afterBindData(e);
                getView().setVisible(false,"daterange", "setflex");
                query("2");
            }

        protected void initOffsetInfo()
            {
                // When no saved setting comes back, the defaults are a band of -0.03 to 0.03 and a
                // monitor ratio of 0.06, which are inside the ranges that check enforces.
                DynamicObject item = FinishCardHelper.getUserOffset(diffType);
                if (item != null) {
                    getModel().setValue("leftoffset", item.getBigDecimal("leftoffset"));
                    getModel().setValue("rightoffset", item.getBigDecimal("rightoffset"));
                    getModel().setValue("offsetrate", item.getBigDecimal("offsetrate"));
                } else {
                    getModel().setValue("leftoffset", new BigDecimal("-0.03"));
                    getModel().setValue("rightoffset", new BigDecimal("0.03"));
                    getModel().setValue("offsetrate", new BigDecimal("0.06"));
                }
            }

        protected void drawpie(String chartAp, ItemValue item, String chartName)
            {
                // Each call replaces the chart's data with one series that holds one item, so
                // every chart shows a single slice. Labels, label lines, title and legend are all
                // hidden.
                PieChart pieChart = getControl(chartAp);
                pieChart.clearData();
                //生成饼图
                PieSeries series = pieChart.createPieSeries(chartName);
                //设置初始值
                ItemValue[] items = {item};
                series.setData(items);
                pieChart.setShowTitle(false);
                pieChart.setShowLegend(false);
                pieChart.setLegendVertical(false);

                pieChart.setTitlePropValue("x", 200);
                pieChart.setTitlePropValue("y", 3);

                Label label = new Label();
                label.setFormatter("{b}:{c}({d}%)");
                label.setPosition(Position.insideTopRight);
                label.setShow(false);
                series.setLabel(label);
                //饼图的样式
                Map map = new HashMap<>();
                map.put("color", "#7F93BC");
                map.put("fontSize", 20);
                map.put("fontWeight", "lighter");
                pieChart.setTitlePropValue("textStyle", map);
                map = new HashMap<>();
                Map normalMap = new HashMap();
                map.put("normal", normalMap);
                normalMap.put("show", false);
                series.setPropValue("labelLine", map);
                int[] points = {200, 400};
                //设置图例
                series.setRadius("55");
                pieChart.setLegendPropValue("right", "20");
                pieChart.setLegendPropValue("top", "30");
                pieChart.setLegendPropValue("itemWidth", 10);
                pieChart.setLegendPropValue("itemHeight", 10);
                pieChart.bindData((BindingContext) null);
            }

        /****
         * 成本组织权限过滤
         */
        protected List<QFilter> getOrgFilter() {
            // Reads org, costaccount and costcenter from the parent view's data entity. An empty
            // org or cost account becomes a filter on -1 instead of being dropped, so that field
            // never goes unfiltered. An empty cost center adds no condition. Any exception is
            // logged, and the filters built so far are returned, which may be an empty list.
            List<QFilter> filters = new ArrayList<>();
            try
            {
                DynamicObject parentData = (DynamicObject) getView().getParentView().getModel().getDataEntity();
                //核算组织
                DynamicObject org = parentData.getDynamicObject("org");
                if (CadEmptyUtils.isEmpty(org) == false) {
                    filters.add(new QFilter("org", "=", org.getPkValue()));
                } else {
                    filters.add(new QFilter("org", "=", -1));
                }
                //成本账簿
                DynamicObject acct = parentData.getDynamicObject("costaccount");
                if (CadEmptyUtils.isEmpty(acct) == false) {
                    filters.add(new QFilter("costaccount", "=", acct.getPkValue()));
                } else {
                    filters.add(new QFilter("costaccount", "=", -1));
                }
                //成本中心
                DynamicObject cc = parentData.getDynamicObject("costcenter");
                if (CadEmptyUtils.isEmpty(cc) == false) {
                    filters.add(new QFilter("costcenter", "=", cc.getPkValue()));
                }
            } catch (Exception e)
            {
                logger.error(e);
            }
            return filters;
        }

        /**
         * The returned DataSet must have the columns costobject, totalamount and stdamount. query
         * takes ownership of it and closes it.
         */
        protected abstract DataSet queryData(String datetype);

        private void query(String datetype) {
            DataSet dataSet = queryData(datetype);
            DataSet source = dataSet;
            int red = 0, yellow = 0, green = 0;
            try {
                // Adds up the amounts for each cost object, so a cost object spread over many rows
                // is counted once.
                dataSet = dataSet.groupBy("costobject".split(",")).sum("totalamount").sum("stdamount").finish();
                BigDecimal leftOffset = getModel().getDataEntity().getBigDecimal("leftoffset");
                BigDecimal rightOffset = getModel().getDataEntity().getBigDecimal("rightoffset");
                BigDecimal offsetRate = getModel().getDataEntity().getBigDecimal("offsetrate");
                for (Row row : dataSet) {
                    BigDecimal totalAmount = row.getBigDecimal("totalamount");
                    BigDecimal stdAmount = row.getBigDecimal("stdamount");
                    // A zero standard amount would make the division fail. Such cost objects are
                    // left out of all three counts and out of the total.
                    if (stdAmount.compareTo(BigDecimal.ZERO) == 0) { //标准金额为0时跳过计算
                        continue;
                    }
                    // Rate = (total - std) / std. divide(stdAmount, 4) keeps the scale of the
                    // difference and rounds half up, and the result is then rounded to two
                    // decimals. Example with two-decimal amounts: total 106.00 and std 100.00 give
                    // 6.00 / 100.00 = 0.06.
                    BigDecimal diffRate = totalAmount.subtract(stdAmount).divide(stdAmount, 4).setScale(2, BigDecimal.ROUND_HALF_UP);
                    double diff = 0;
                    double value = diffRate.doubleValue();
                    // A negative rate is measured against the left bound and a positive one
                    // against the right bound. A rate inside the band gives 0. With a band of
                    // -0.03 to 0.03: -0.05 gives 0.02, -0.01 gives 0, and 0.10 gives 0.07.
                    if (value < 0) {
                        diff = value - leftOffset.doubleValue();
                        diff = diff > 0 ? 0 : Math.abs(diff);
                    } else {
                        diff = value - rightOffset.doubleValue();
                        diff = diff < 0 ? 0 : diff;
                    }
                    // A gap of exactly 0 is green. Otherwise the gap is red when it reaches
                    // offsetrate and yellow below it. With offsetrate 0.06, a gap of 0.07 is red
                    // and 0.02 is yellow.
                    if (BigDecimal.valueOf(diff).compareTo(BigDecimal.ZERO) == 0) { //无差异
                        green++;
                    } else {
                        if(diff >= offsetRate.doubleValue()){ //严重大于等于监控比例
                            red++;
                        }else{
                            yellow++; //轻度在监控差异内
                        }
                    }
                }
            } finally {
                // groupBy returns a new DataSet, so both must be closed. If groupBy throws,
                // dataSet is still source, and this check keeps it from being closed twice.
                if (dataSet != source) {
                    dataSet.close();
                }
                source.close();
            }
            ItemValue item1 = new ItemValue(ResManager.loadKDString("严重偏差", "AbstractSubeleOffsetCardPlugin_4", "macc-sca-form"), red, "#FB2323");
            ItemValue item2 = new ItemValue(ResManager.loadKDString("轻度偏差", "AbstractSubeleOffsetCardPlugin_5", "macc-sca-form"), yellow, "#FF991C");
            ItemValue item3 = new ItemValue(ResManager.loadKDString("无偏差", "AbstractSubeleOffsetCardPlugin_6", "macc-sca-form"), green, "#1BA854");

            // Each chart is drawn from its own single count: piechartap shows red, piechartap1
            // yellow and piechartap2 green.
            drawpie("piechartap", item1, "");
            drawpie("piechartap1", item2, "");
            drawpie("piechartap2", item3, "");

            // When nothing was counted the divisor becomes 1, so the labels show 0.00% instead of
            // NaN. Example: red 2, yellow 1, green 1 gives "2（50.00%）".
            double total = red + green + yellow;
            if (BigDecimal.valueOf(total).compareTo(BigDecimal.ZERO) == 0) {
                total = 1;
            }
            kd.bos.form.control.Label label = getControl("labelap");
            label.setText(String.format("%s（%.2f%%）", red, red / total * 100));
            kd.bos.form.control.Label label1 = getControl("labelap1");
            label1.setText(String.format("%s（%.2f%%）", yellow, yellow / total * 100));
            kd.bos.form.control.Label label2 = getControl("labelap2");
            label2.setText(String.format("%s（%.2f%%）", green, green / total * 100));
        }

        protected Map<String, Object> getDateRange(String datetype) {
            // The codes are "1", the day returned by DateUtils.getLastDay for now; "2", today;
            // "3", the current month; and "4", the form's daterange start and end dates. Each code
            // is widened to the start and end of its days. Any other code leaves both dates null
            // in the map.
            Date startDay = null;
            Date endDay = null;
            switch (datetype) {
                case "1":
                    Date lastDay = DateUtils.getLastDay(new Date());
                    startDay = DateUtils.getDayStartTime(lastDay);
                    endDay = DateUtils.getDayEndTime(lastDay);
                    break;
                //日期（当天）
                case "2":
                    Date currDay = new Date();
                    startDay = DateUtils.getDayStartTime(currDay);
                    endDay = DateUtils.getDayEndTime(currDay);
                    break;
                //本月
                case "3":
                    startDay = DateUtils.getDayStartTime(DateUtils.getThisMonthFirstDay());
                    endDay = DateUtils.getDayEndTime(DateUtils.getThisMonthEndDay());
                    break;
                //自定义日期区间
                case "4":
                    Date sd = getModel().getDataEntity().getDate("daterange_startdate");
                    Date ed = getModel().getDataEntity().getDate("daterange_enddate");
                    startDay = DateUtils.getDayStartTime(sd);
                    endDay = DateUtils.getDayEndTime(ed);
                    break;
            }
            Map<String, Object> map = new HashMap<>();
            map.put("start", startDay);
            map.put("end", endDay);
            return map;
        }

        @Override
        public void propertyChanged(PropertyChangedArgs e)
            {
                super.propertyChanged(e);
                // Only the first entry of the change set is read.
                Object newValue = e.getChangeSet()[0].getNewValue();
                String proName = e.getProperty().getName();
                switch (proName) {
                    case "datetype":
                        String str = (String) newValue;
                        // Choosing "4" only shows the range fields and does not query yet. The
                        // query runs once a range date changes.
                        if (!"4".equals(str)) {
                            getView().setVisible(false, "daterange");
                            query(str);
                        } else {
                            getView().setVisible(true, "daterange");
                        }
                        break;
                    // Either end of the custom range re-runs the query with the range read back
                    // from the model.
                    case "daterange_startdate":
                        query("4");
                        break;
                    case "daterange_enddate":
                        query("4");
                        break;
                }
            }
    }
