/*
 * Runs a standard-cost period for the StdCostCalcData set through the WIP and finished-output
 * calculation wizards, then reads the calculation result reports and checks their figures and
 * drill-through. The first test also confirms the cost and runs five reports in a row. Its checks
 * cut the output into one slice per report at the report headers, so the order of the script lines
 * decides what each slice holds. The other tests check a drill from the summary to one cost object
 * and how an order difference is prorated for a cost object loaded directly.
 */
package kd.macc.sca.report.calc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.stub.runner.Runner;
import kd.macc.sca.formplugin.calc.StdCostCalcData;

class CalcResultReportsTest {

    /**
     * The steps run as calculation, confirmation, then reports, so the fact and detail reports
     * read results that are already confirmed.
     */
    @Test
    void calcResultReportsAfterSettlementAndConfirmation() {
        // The finish calculation runs with rates from -10 to 10, and the first cost confirmation
        // row is confirmed. Group standard GS (id 1901) is loaded for the last two report filters
        // and for the final open.
        String out = Runner.runFresh(StdCostCalcData.with(
                "load cad_userdatarecord [{\"id\":1801,\"user\":1,\"confirmnottip\":true}]",
                "load bd_materialgroupstandard [{\"id\":1901,\"number\":\"GS\",\"name\":\"Groups\",\"enable\":true,\"status\":\"C\"}]",
                "open sca_wipcalwizards", "item startcalc", "progress 5000",
                "open sca_finishcalwizards", "set minrate -10", "set maxrate 10", "op calc", "progress 5000",
                "list sca_costconfirm", "pick 0", "op op_confirm",
                "report sca_calcresultrpt_fact {\"org\": \"ORG1\", \"costaccount\": \"CA1\", \"currency\": \"CNY\", \"fperiod\": [\"202401\"]}",
                "report sca_calcresultrpt_detail {\"org\": \"ORG1\", \"costaccount\": \"CA1\", \"currency\": \"CNY\", \"fperiod\": [\"202401\"]}",
                "report sca_calcdetailitemprt {\"org\": \"ORG1\", \"costaccount\": \"CA1\", \"currency\": \"CNY\", \"period\": [\"202401\"], \"costobject\": [\"CO-1\", \"CO-2\"], "
                        + "\"materialgrpstd\": \"GS\"}",
                "report sca_calcallitemrpt {\"org\": \"ORG1\", \"costaccount\": \"CA1\", \"currency\": \"CNY\", \"period\": [\"202401\"], \"costobject\": [\"CO-1\", \"CO-2\"], "
                        + "\"materialgrpstd\": \"GS\"}",
                "report sca_calcresultrpt {\"org\": \"ORG1\", \"costaccount\": \"CA1\", \"currency\": \"CNY\", \"fperiod\": [\"202401\"]}",
                "item skiptoitem", "select reportlistap 0,1", "item skiptoitem", "page sca_calcresultrpt", "item skiptopart", "page sca_calcresultrpt", "item skiptoall",
                "open sca_calcdetailitemprt {\"fromCalcResultRpt\": true, \"org\": 100, \"costaccount\": 200, \"materialgrpstd\": 1901}"));
        // Each slice runs from one report header to the next. If a header is absent, indexOf
        // returns -1 and substring throws, which fails the test before any check. In this slice,
        // the CO-2 fee row reaches 338.71: its 300 at standard plus the unabsorbed 38.71, with all
        // its other differences at 0.
        String costItems = out.substring(out.indexOf("[report] sca_calcresultrpt_detail"), out.indexOf("[report] sca_calcdetailitemprt"));
        // detailItems holds the by-element report up to the comprehensive one. It covers the CO-1
        // material row and the CO-2 subtotal, where 1400 put in less 1300 at standard gives the
        // difference 100.
        String detailItems = out.substring(out.indexOf("[report] sca_calcdetailitemprt"), out.indexOf("[report] sca_calcallitemrpt"));
        // The end index looks for the header with a colon, because the _fact and _detail headers,
        // which come earlier, also begin with the shorter sca_calcresultrpt text.
        String allItems = out.substring(out.indexOf("[report] sca_calcallitemrpt"), out.indexOf("[report] sca_calcresultrpt:"));
        // results runs to the end of the output, so it also holds the drill tip and the forms
        // opened from the summary.
        String results = out.substring(out.indexOf("[report] sca_calcresultrpt:"));
        // actual cost of CO-2: 1300 at standard + material difference 100 + unabsorbed fee 38.71
        assertTrue(out.contains("costobject=CO-2 Order 2 CO-2 {id=1002}") && out.contains("stdamount=1300, currper_matdiff=100, currper_mancdiff=0, "
                + "currper_orderdiff=0, currper_invoicediff=0, currper_feediff=0, currper_unabsorbdiff=38.71, currper_costupdatediff=0, currper_factcost=1438.71"), out);
        // by element: CO-1 material 1250 in, 60 × 10 completed, 40 × 0.5 × 10 left in process
        assertTrue(detailItems.contains("entrycostobjectname=Order 1, elementid=901, element=Material, subelement=Direct material, pdstartqty=0, "
                + "pdstartamount=0, pdcurrqty=100, pdcurramount=1250, pdcompqty=60, pdcompanount=600, pdendqty=40, pdendamount=200"), out);
        // product head of CO-2 once, over its two sub-elements: 1100 material and 300 fee put in, 1300 completed at standard
        assertTrue(out.contains("[report] sca_calcresultrpt_detail: 3 rows") && out.contains("costobject=1002, unit=null, pmaterial=null, "
                + "materialno=产品信息, costelement=null, costsubelement=小计, model=null, bomversion=null, auxpty=null, pdstartqty=0, pdstartamount=0, "
                + "pdcurrqty=50, pdcurramount=1400, pdcompqty=50, pdcompanount=1300"), out);
        // its prorated differences and actual cost are shown: the fee row carries the unabsorbed 38.71
        assertTrue(costItems.contains("costsubelement=Manufacturing fee") && costItems.contains("currper_unabsorbdiff=38.71, currper_costupdatediff=0, "
                + "currper_factcost=338.71, totalfinish_matdiff=0, totalfinish_mancdiff=0, totalfinish_orderdiff=0, totalfinish_invoicediff=0, "
                + "totalfinish_feediff=0, totalfinish_unabsorbdiff=38.71, totalfinish_costupdatedif=0, totalfinish_factcost=338.71"), out);
        // subtotal of CO-2 from its total row: 1400 put in, 1300 completed, settlement difference 100
        assertTrue(detailItems.contains("entrycostobjectname=Order 2, elementid=0, element=null, subelement=小计, pdstartqty=0, pdstartamount=0, "
                + "pdcurrqty=50, pdcurramount=1400, pdcompqty=50, pdcompanount=1300, pdendqty=0, pdendamount=0, totalqty=50, totalamount=1400, "
                + "stdqty=50, stdamount=1300, diff=100"), out);
        // comprehensive rows: CO-1 material as by element; the grand total sums both products (1570 + 1400 put in)
        assertTrue(allItems.contains("entrycostobjectname=Order 1, elementid=901, element=Material, subelement=Direct material, pdstartqty=0, "
                + "pdstartamount=0, pdcurrqty=100, pdcurramount=1250, pdcompqty=60, pdcompanount=600, pdendqty=40, pdendamount=200")
                && allItems.contains("entryperiod=合计, entrycostcenter=0, entrycostcentername=, entrycostobject=0, entrymanuorg=0, entrybizstatus=, "
                + "entrycostobjectname=, elementid=0, element=, subelement=, pdstartqty=0, pdstartamount=0, pdcurrqty=0, pdcurramount=2970, pdcompqty=0, "
                + "pdcompanount=2140, pdendqty=0, pdendamount=280, totalqty=0, totalamount=2970, stdqty=0, stdamount=2140, diff=100"), out);
        // summary: one row a cost object above the cost center's subtotal; a drill needs a picked cost object row and takes the picked ones
        assertTrue(results.startsWith("[report] sca_calcresultrpt: 4 rows") && results.contains("costcenternumber=小计")
                && results.contains("objnumber=CO-1, costobject=CO-1 Order 1 CO-1 {id=1001}") && results.contains("[tip] 请选择明细成本核算对象。"), out);
        // the by-element report opened with a material group standard takes it into its filter
        assertTrue(out.substring(out.lastIndexOf("> open sca_calcdetailitemprt")).contains("materialgrpstd = GS Groups {id=1901}"), out);
        // Each of the three drill targets must have been shown while rows 0 and 1 were picked. So
        // the parameters list both cost objects, 1001 and 1002, and the filter as ids: org 100,
        // cost account 200, period 101 and currency 7.
        for (String target : new String[] { "sca_calcresultrpt_detail", "sca_calcdetailitemprt", "sca_calcallitemrpt" }) {
            assertTrue(results.contains("[show form] " + target + " status ADDNEW params {\"costaccount\":200,\"org\":100,\"fromCalcResultRpt\":true,"
                    + "\"fperiod\":[101],\"fbizstatus\":\"\",\"currency\":7,\"fcostobject\":[1001,1002],\"source\":\"HyperLink\"}"), out);
        }
    }

    /**
     * Only the WIP calculation runs before the summary here. The drill uses skiptopart twice,
     * first on row 2 and then on row 1.
     */
    @Test
    void drillThroughOpensTheDetailReportOnThePickedCostObject() {
        String out = Runner.runFresh(StdCostCalcData.with(
                "open sca_wipcalwizards", "item startcalc", "progress 5000",
                "report sca_calcresultrpt {\"org\": \"ORG1\", \"costaccount\": \"CA1\", \"currency\": \"CNY\", \"fperiod\": [\"202401\"]}",
                "select reportlistap 2", "item skiptopart", "select reportlistap 1", "item skiptopart"));
        // only the cost center's subtotal row picked
        assertTrue(out.contains("[error] 请选择明细成本核算对象。"), out);
        // row 1 is CO-2: the by-element report shows its filter and only its rows (1100 material, 300 fee put in)
        assertTrue(out.contains("costobject = [CO-2 Order 2 CO-2 {id=1002}]"), out);
        // This run has a single by-element report, so the slice starts at its header and runs to
        // the end. The absence of Order 1 shows that the filter kept only the rows of the picked
        // cost object.
        String part = out.substring(out.indexOf("[report] sca_calcdetailitemprt"));
        assertTrue(part.contains("entrycostobjectname=Order 2, elementid=901, element=Material, subelement=Direct material, pdstartqty=0, "
                + "pdstartamount=0, pdcurrqty=50, pdcurramount=1100") && !part.contains("Order 1"), out);
    }

    /**
     * CO-3 uses unit SET with precision 0. Its calculation result has 40 put in for 400, 30
     * completed for 300 and 10 left for 100, with an order difference of 200 in each of its two
     * price rows.
     */
    @Test
    void factCostProratesDifferencesByTheExactCompletedShareForAWholeUnit() {
        // The actual cost 450 is 300 at standard plus 150, where 150 is 200 × 30 / 40. Both the
        // current-period and the total-finished order difference columns show 150.
        String out = Runner.runFresh(StdCostCalcData.with(
                "load bd_measureunits [{\"id\":701,\"number\":\"SET\",\"name\":\"set\",\"precision\":0,\"enable\":true,\"status\":\"C\"}]",
                "load bd_material [{\"id\":803,\"number\":\"P3\",\"name\":\"Product 3\",\"masterid\":803,\"baseunit\":701,\"enable\":true,\"status\":\"C\"}]",
                "load cad_costobject [{\"id\":1003,\"number\":\"CO-3\",\"billno\":\"CO-3\",\"name\":\"Order 3\",\"org\":100,\"costcenter\":600,\"material\":803,"
                        + "\"producttype\":\"C\",\"billstatus\":\"C\",\"bizstatus\":\"B\",\"enable\":true,\"status\":\"C\"}]",
                "load sca_calcresult [{\"id\":2101,\"billno\":\"CR-3\",\"billstatus\":\"C\",\"bizstatus\":\"B\",\"org\":100,\"costaccount\":200,\"period\":101,"
                        + "\"currency\":7,\"costcenter\":600,\"costobject\":1003,\"entryentity\":[{\"caltype\":\"5\",\"obj\":1003,\"pdcurrqty\":40,\"pdcurramount\":400,"
                        + "\"pdcompqty\":30,\"pdcompanount\":300,\"pdendqty\":10,\"pdendamount\":100,\"stdqty\":30,\"totalamount\":400,\"stdamount\":300}],"
                        + "\"priceentry\":[{\"periodtype\":\"1\",\"orderdiff\":200},{\"periodtype\":\"2\",\"orderdiff\":200}]}]",
                "report sca_calcresultrpt_fact {\"org\": \"ORG1\", \"costaccount\": \"CA1\", \"currency\": \"CNY\", \"fperiod\": [\"202401\"]}"));
        // 30 completed and 10 in process: three quarters of the order difference 200 go to the completed output
        assertTrue(out.contains("costobject=CO-3 Order 3 CO-3 {id=1003}") && out.contains("currper_orderdiff=150, ")
                && out.contains("currper_factcost=450, ") && out.contains("totalfinish_orderdiff=150, "), out);
    }
}
