/*
 * Carries the parameters of one cost calculation run and converts them to and from a JSON string,
 * so the run can be passed around as text. fromJSONString builds a fresh instance from every known
 * key that isNotNullValue accepts, and leaves field defaults in place for keys that are absent.
 * For several fields it accepts two spellings of the same key. toJSONString writes the fields back
 * under one spelling each, and always emits the collection keys and checkway. Dates travel as text
 * in the pattern yyyy-MM-dd HH:mm:ss, and the collection getters return the live fields, which
 * both converters and callers fill in place.
 */
package kd.macc.sca.common.costcalc;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.utils.StringUtils;

import net.sf.json.JSONArray;
import net.sf.json.JSONNull;
import net.sf.json.JSONObject;

/**
 * 成本计算参数
 */
public class CostCalcArgs implements Serializable {

	/**
	 * Kept fixed so that serialized instances stay readable across recompiles as long as the
	 * fields stay compatible; every field type used here is itself serializable.
	 */
	private static final long serialVersionUID = 6728258600214533856L;

	// 开始时间
	private Date startTime;

	// 组织
	private Long orgId;

	// 成本账簿
	private Long costAccountId;

	// 成本类型
	private Long costTypeId;

	// 币种
	private Long currencyId;

	// 选中的核算范围
	private List<Long> costCenterIds = new ArrayList<>(10);

	// 制造工厂
	private Long manuOrgId;

	// 期间
	private Long periodId;

	// 开始日期
	private Date startDate;

	// 结束日期
	private Date endDate;

	// 选中的计算对象
	private Set<Long> costObjectIds = new HashSet<Long>();

	// 选中的核算范围和计算对象信息
	private Map<Long, Integer> ccAndCoInfos = new HashMap<Long, Integer>();

	// 最大差异率
	private BigDecimal maxDiffRate = new BigDecimal("0.01");

	// 最小差异率
	private BigDecimal minDiffRate = new BigDecimal("-0.01");

	// 物料计算类型
	private String matCalType;

	// 制造费用计算类型
	private String mfgCalType;

	// 校验方案
	private Long checkConfigId;

	// 校验方式
	private int checkWay;

	// 校验结果id
	private Long checkResultId;

	// 失败错误数
	private Integer checkfailCount;

	// 是否计算
	private Boolean calc;

	// 计算报告id
	private Long calcReportId;

	// 校验报告id
	private Long checkReportId;

	// 任务id
	private Long taskRecordId;

	// 制造单元序列
	private Set<Long> manuOrgIds = new HashSet<Long>();
	/**
	 * Holds the same kind of ids as manuOrgIds, but as a list, so order and duplicates survive.
	 * The two are read and written under separate keys, and nothing here keeps them in step.
	 */
	private List<Long> manuOrgList = new ArrayList<Long>();

	// 应用编号
	private String appNum;

	// 校验项目中选择的校验项
	private List<Long> checkItemList = new ArrayList<>(10);

	// 多制造单元
	private boolean isEnableMulFactory = false;

	/**
	 * Returns null for a null, empty or whitespace-only string. Otherwise the text must be a JSON
	 * object. Only date parsing is guarded, so a non-numeric id or count throws
	 * NumberFormatException out of this method.
	 */
	public static CostCalcArgs fromJSONString(String costParamString) {
		if (StringUtils.isBlank(costParamString)) {
			return null;
		}
		JSONObject checkParamJs = JSONObject.fromObject(costParamString);

		CostCalcArgs args = new CostCalcArgs();
		// Where two spellings exist, the second check runs later and overwrites the first:
		// {"org":"1","orgId":"2"} yields orgId 2. The same holds for cost account, period and cost
		// type. Values go through getString, so both 1 and "1" parse.
		if (isNotNullValue(checkParamJs, "org")) {
			args.setOrgId(Long.parseLong(checkParamJs.getString("org")));
		}
		if (isNotNullValue(checkParamJs, "orgId")) {
			args.setOrgId(Long.parseLong(checkParamJs.getString("orgId")));
		}
		if (isNotNullValue(checkParamJs, "costaccount")) {
			args.setCostAccountId(Long.parseLong(checkParamJs.getString("costaccount")));
		}
		if (isNotNullValue(checkParamJs, "costAcctId")) {
			args.setCostAccountId(Long.parseLong(checkParamJs.getString("costAcctId")));
		}

		if (isNotNullValue(checkParamJs, "period")) {
			args.setPeriodId(Long.parseLong(checkParamJs.getString("period")));
		}
		if (isNotNullValue(checkParamJs, "periodId")) {
			args.setPeriodId(Long.parseLong(checkParamJs.getString("periodId")));
		}

		try {
			// The formatter parses leniently in the JVM default time zone. Both dates share one
			// try, so a startDate that fails to parse also leaves endDate unset, and an unset date
			// later reads as the current time through its getter.
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			if (isNotNullValue(checkParamJs, "startDate")) {
				args.setStartDate(simpleDateFormat.parse(checkParamJs.getString("startDate")));
			}
			if (isNotNullValue(checkParamJs, "endDate")) {
				args.setEndDate(simpleDateFormat.parse(checkParamJs.getString("endDate")));
			}
		} catch (ParseException e) {
		}

		if (isNotNullValue(checkParamJs, "currencyId")) {
			args.setCurrencyId(Long.parseLong(checkParamJs.getString("currencyId")));
		}
		// Uses else-if, so the lowercase key wins when both are present:
		// {"costcenters":[5],"costCenterIds":[6]} gives [5]. Items are appended to the existing
		// list and parsed from their toString, so numbers and numeric strings both work; Java null
		// items are skipped.
		if (isNotNullValue(checkParamJs, "costcenters")) {
			JSONArray array = checkParamJs.getJSONArray("costcenters");
			for (Object item : array) {
				if (item != null) {
					args.getCostCenterIds().add(Long.parseLong(item.toString()));
				}
			}
		} else if (isNotNullValue(checkParamJs, "costCenterIds")) {
			JSONArray array = checkParamJs.getJSONArray("costCenterIds");
			for (Object item : array) {
				if (item != null) {
					args.getCostCenterIds().add(Long.parseLong(item.toString()));
				}
			}
		}

		// The two manufacturing org collections are filled independently. The set drops repeats,
		// so [3,3] yields one entry here but two in manuOrgList.
		if (isNotNullValue(checkParamJs, "manuOrgIds")) {
			JSONArray array = checkParamJs.getJSONArray("manuOrgIds");
			for (Object item : array) {
				if (item != null) {
					args.getManuOrgIds().add(Long.parseLong(item.toString()));
				}
			}
		}

		if (isNotNullValue(checkParamJs, "manuOrgList")) {
			JSONArray array = checkParamJs.getJSONArray("manuOrgList");
			for (Object item : array) {
				if (item != null) {
					args.getManuOrgList().add(Long.parseLong(item.toString()));
				}
			}
		}

		// Same precedence as cost centers: costobjects beats costObjects. Because the target is a
		// set, repeated ids collapse to one.
		if (isNotNullValue(checkParamJs, "costobjects")) {
			JSONArray array = checkParamJs.getJSONArray("costobjects");
			for (Object item : array) {

				if (item != null) {
					args.getCostObjectIds().add(Long.parseLong(item.toString()));
				}
			}
		} else if (isNotNullValue(checkParamJs, "costObjects")) {
			JSONArray array = checkParamJs.getJSONArray("costObjects");
			for (Object item : array) {
				if (item != null) {
					args.getCostObjectIds().add(Long.parseLong(item.toString()));
				}
			}
		}

		// JSON object keys are text, so each key is parsed to Long and each value to Integer:
		// {"7":3} stores 7 -> 3.
		if (isNotNullValue(checkParamJs, "ccAndCoInfos")) {
			JSONObject map = checkParamJs.getJSONObject("ccAndCoInfos");
			Iterator iter = map.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry entry = (Map.Entry) iter.next();
				args.getCcAndCoInfos().put(Long.parseLong(entry.getKey().toString()),
						Integer.parseInt(entry.getValue().toString()));
			}
		}

		if (isNotNullValue(checkParamJs, "costtypeid")) {
			args.setCostTypeId(Long.parseLong(checkParamJs.getString("costtypeid")));
		}
		if (isNotNullValue(checkParamJs, "costTypeId")) {
			args.setCostTypeId(Long.parseLong(checkParamJs.getString("costTypeId")));
		}

		if (isNotNullValue(checkParamJs, "matCalType")) {
			args.setMatCalType(checkParamJs.getString("matCalType"));
		}
		if (isNotNullValue(checkParamJs, "mfgCalType")) {
			args.setMfgCalType(checkParamJs.getString("mfgCalType"));
		}
		if (isNotNullValue(checkParamJs, "maxDiffRate")) {
			args.setMaxDiffRate(new BigDecimal(checkParamJs.getString("maxDiffRate")));
		}
		if (isNotNullValue(checkParamJs, "minDiffRate")) {
			args.setMinDiffRate(new BigDecimal(checkParamJs.getString("minDiffRate")));
		}
		// checkWay is a primitive, so it stays 0 when the key is missing.
		if (isNotNullValue(checkParamJs, "checkway")) {
			args.setCheckWay(Integer.parseInt(checkParamJs.getString("checkway")));
		}
		if (isNotNullValue(checkParamJs, "checkResultId")) {
			args.setCheckResultId(Long.parseLong(checkParamJs.getString("checkResultId")));
		}
		if (isNotNullValue(checkParamJs, "checkfailCount")) {
			args.setCheckfailCount(Integer.parseInt(checkParamJs.getString("checkfailCount")));
		}
		// Boolean.parseBoolean yields true only for the text true, in any letter case. Any other
		// present value, such as 1 or yes, sets calc to false rather than leaving it null.
		if (isNotNullValue(checkParamJs, "calc")) {
			args.setCalc(Boolean.parseBoolean(checkParamJs.getString("calc")));
		}
		if (isNotNullValue(checkParamJs, "taskRecordId")) {
			args.setTaskRecordId(Long.parseLong(checkParamJs.getString("taskRecordId")));
		}
		if (isNotNullValue(checkParamJs, "calcReportId")) {
			args.setCalcReportId(Long.parseLong(checkParamJs.getString("calcReportId")));
		}
		if (isNotNullValue(checkParamJs, "checkReportId")) {
			args.setCheckReportId(Long.parseLong(checkParamJs.getString("checkReportId")));
		}
		if (isNotNullValue(checkParamJs, "appNum")) {
			args.setAppNum(checkParamJs.getString("appNum"));
		}
		// checkItemList has no setter, so it is filled through its getter. toJSONString writes
		// neither this list nor appNum.
		if (isNotNullValue(checkParamJs, "checkItemList")) {
			JSONArray array = checkParamJs.getJSONArray("checkItemList");
			for (Object item : array) {
				if (item != null) {
					args.getCheckItemList().add(Long.parseLong(item.toString()));
				}
			}
		}
		// manuOrgId, isEnableMulFactory, startTime and checkConfigId are never read from the JSON
		// and keep their defaults.
		return args;
	}

	/**
	 * 判断json对象中是否存在值不为空的key
	 */
	private static boolean isNotNullValue(JSONObject checkParamJs, String key) {
		// Three cases reject a key: it is absent, it holds JSONNull, or it holds Java null. A
		// blank text or an empty array still counts as a value and reaches the parsing code.
		if (!checkParamJs.containsKey(key)) {
			return false;
		}
		Object value = checkParamJs.get(key);
		if (value instanceof JSONNull) {
			// 避免出现 null 被解析成 net.sf.json.JSONNull
			return false;
		}
		return value != null;
	}

	/**
	 * Returns null for null args. accumulate on a key not yet present behaves like put; it would
	 * only turn a value into an array if the same key were added twice, which these distinct keys
	 * avoid. fromJSONString reads back the spellings chosen here.
	 */
	public static String toJSONString(CostCalcArgs args) {
		if (args == null) {
			return null;
		}

		JSONObject params = new JSONObject();
		if (args.getOrgId() != null) {
			params.accumulate("org", args.getOrgId());
		}
		if (args.getCostAccountId() != null) {
			params.accumulate("costaccount", args.getCostAccountId());
		}
		if (args.getPeriodId() != null) {
			params.accumulate("period", args.getPeriodId());
		}
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		// getStartDate and getEndDate substitute the current time for null, so these checks always
		// pass and both date keys are always written.
		if (args.getStartDate() != null) {
			params.accumulate("startDate", simpleDateFormat.format(args.getStartDate()));
		}

		if (args.getEndDate() != null) {
			params.accumulate("endDate", simpleDateFormat.format(args.getEndDate()));
		}
		if (args.getCurrencyId() != null) {
			params.accumulate("currencyId", args.getCurrencyId());
		}
		// costcenters and costobjects are written even when empty, as [], and entrycostcenters is
		// always an empty array.
		JSONArray array = new JSONArray();

		if (!args.getCostCenterIds().isEmpty()) {
			for (Long costCenterId : args.getCostCenterIds()) {
				array.add(costCenterId);
			}
		}
		params.accumulate("costcenters", array);

		params.accumulate("entrycostcenters", new JSONArray());

		array = new JSONArray();
		if (!args.getCostObjectIds().isEmpty()) {
			for (Long costObjectId : args.getCostObjectIds()) {
				array.add(costObjectId);
			}
		}
		params.accumulate("costobjects", array);

		// Unlike the lists, ccAndCoInfos is omitted when empty. Its Long keys become text because
		// JSON object keys must be strings, and fromJSONString parses them back.
		if (!args.getCcAndCoInfos().isEmpty()) {
			JSONObject map = new JSONObject();
			for (Map.Entry<Long, Integer> entry : args.getCcAndCoInfos().entrySet()) {
				map.put(entry.getKey().toString(), entry.getValue());
			}
			params.accumulate("ccAndCoInfos", map);
		}

		if (args.getMatCalType() != null) {
			params.accumulate("matCalType", args.getMatCalType());
		}

		if (args.getMfgCalType() != null) {
			params.accumulate("mfgCalType", args.getMfgCalType());
		}

		// costtypeid, checkway and taskRecordId are written as strings and the other ids as
		// numbers; the reader accepts both forms because it goes through getString.
		if (args.getCostTypeId() != null) {
			params.accumulate("costtypeid", args.getCostTypeId().toString());
		}

		// The rates default to 0.01 and -0.01, so they are written unless a caller set them to
		// null.
		if (args.getMaxDiffRate() != null) {
			params.accumulate("maxDiffRate", args.getMaxDiffRate());
		}

		if (args.getMinDiffRate() != null) {
			params.accumulate("minDiffRate", args.getMinDiffRate());
		}

		// Always written, as "0" when never set.
		params.accumulate("checkway", String.valueOf(args.getCheckWay()));

		if (args.getCheckResultId() != null) {
			params.accumulate("checkResultId", args.getCheckResultId());
		}

		if (args.getCheckfailCount() != null) {
			params.accumulate("checkfailCount", args.getCheckfailCount());
		}

		if (args.isCalc() != null) {
			params.accumulate("calc", args.isCalc());
		}

		if (args.getTaskRecordId() != null) {
			params.accumulate("taskRecordId", args.getTaskRecordId().toString());
		}

		if (args.getCalcReportId() != null) {
			params.accumulate("calcReportId", args.getCalcReportId());
		}

		if (args.getCheckReportId() != null) {
			params.accumulate("checkReportId", args.getCheckReportId());
		}

		// manuOrgId and isEnableMulFactory are written here, but fromJSONString does not read them
		// back.
		if (args.getManuOrgId() != null) {
			params.accumulate("manuOrgId", args.getManuOrgId());
		}

		array = new JSONArray();
		// A setter can replace these collections with null, hence the checks; in that case the key
		// is still written, as an empty array.
		if (args.getManuOrgIds() != null) {
			for (Long manuorgId : args.getManuOrgIds()) {
				array.add(manuorgId);
			}
		}

		params.accumulate("manuOrgIds", array);

		array = new JSONArray();
		if (args.getManuOrgList() != null) {
			for (Long manuorgId : args.getManuOrgList()) {
				array.add(manuorgId);
			}
		}

		params.accumulate("manuOrgList", array);

		params.accumulate("isEnableMulFactory", args.isEnableMulFactory());

		// Produces compact JSON with no whitespace.
		return params.toString();
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Long getCostAccountId() {
		return costAccountId;
	}

	public void setCostAccountId(Long costAccountId) {
		this.costAccountId = costAccountId;
	}

	public Long getCostTypeId() {
		return costTypeId;
	}

	public void setCostTypeId(Long costTypeId) {
		this.costTypeId = costTypeId;
	}

	public Long getCurrencyId() {
		return currencyId;
	}

	public void setCurrencyId(Long currencyId) {
		this.currencyId = currencyId;
	}

	/**
	 * Returns the live list, not a copy, so callers and fromJSONString add to it directly;
	 * setCostCenterIds replaces the reference itself.
	 */
	public List<Long> getCostCenterIds() {
		return costCenterIds;
	}

	public void setCostCenterIds(List<Long> costCenterIds) {
		this.costCenterIds = costCenterIds;
	}

	public Long getPeriodId() {
		return periodId;
	}

	public void setPeriodId(Long periodId) {
		this.periodId = periodId;
	}

	/**
	 * Never returns null. An unset start date reads as the current time on each call, so two calls
	 * can return different instants.
	 */
	public Date getStartDate() {
		return this.startDate == null ? new Date() : startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	/**
	 * Like getStartDate, this substitutes the current time for an unset end date, so toJSONString
	 * always has a value to format.
	 */
	public Date getEndDate() {
		return this.endDate == null ? new Date() : endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public Set<Long> getCostObjectIds() {
		return costObjectIds;
	}

	public void setCostObjectIds(Set<Long> costObjectIds) {
		this.costObjectIds = costObjectIds;
	}

	public Map<Long, Integer> getCcAndCoInfos() {
		return ccAndCoInfos;
	}

	public void setCcAndCoInfos(Map<Long, Integer> ccAndCoInfos) {
		this.ccAndCoInfos = ccAndCoInfos;
	}

	public BigDecimal getMaxDiffRate() {
		return maxDiffRate;
	}

	public void setMaxDiffRate(BigDecimal maxDiffRate) {
		this.maxDiffRate = maxDiffRate;
	}

	public BigDecimal getMinDiffRate() {
		return minDiffRate;
	}

	public void setMinDiffRate(BigDecimal minDiffRate) {
		this.minDiffRate = minDiffRate;
	}

	public String getMatCalType() {
		return matCalType;
	}

	public void setMatCalType(String matCalType) {
		this.matCalType = matCalType;
	}

	public String getMfgCalType() {
		return mfgCalType;
	}

	public void setMfgCalType(String mfgCalType) {
		this.mfgCalType = mfgCalType;
	}

	public Long getCheckConfigId() {
		return checkConfigId;
	}

	public void setCheckConfigId(Long checkConfigId) {
		this.checkConfigId = checkConfigId;
	}

	public int getCheckWay() {
		return checkWay;
	}

	public void setCheckWay(int checkWay) {
		this.checkWay = checkWay;
	}

	public Long getCheckResultId() {
		return checkResultId;
	}

	public void setCheckResultId(Long checkResultId) {
		this.checkResultId = checkResultId;
	}

	public Integer getCheckfailCount() {
		return checkfailCount;
	}

	public void setCheckfailCount(Integer checkfailCount) {
		this.checkfailCount = checkfailCount;
	}

	/**
	 * Returns a Boolean, which is null when calc was never set; toJSONString relies on that null
	 * to skip the key.
	 */
	public Boolean isCalc() {
		return calc;
	}

	public void setCalc(Boolean calc) {
		this.calc = calc;
	}

	public Long getTaskRecordId() {
		return taskRecordId;
	}

	public void setTaskRecordId(Long taskRecordId) {
		this.taskRecordId = taskRecordId;
	}

	public Long getCalcReportId() {
		return calcReportId;
	}

	public void setCalcReportId(Long calcReportId) {
		this.calcReportId = calcReportId;
	}

	public Long getManuOrgId() {
		return manuOrgId;
	}

	public void setManuOrgId(Long manuOrgId) {
		this.manuOrgId = manuOrgId;
	}

	public Set<Long> getManuOrgIds() {
		return manuOrgIds;
	}

	public void setManuOrgIds(Set<Long> manuOrgIds) {
		this.manuOrgIds = manuOrgIds;
	}

	/**
	 * Defaults to false and is written by toJSONString, but only setEnableMulFactory can change
	 * it.
	 */
	public boolean isEnableMulFactory() {
		return isEnableMulFactory;
	}

	public void setEnableMulFactory(boolean isEnableMulFactory) {
		this.isEnableMulFactory = isEnableMulFactory;
	}

	public Long getCheckReportId() {
		return checkReportId;
	}

	public void setCheckReportId(Long checkReportId) {
		this.checkReportId = checkReportId;
	}

	/**
	 * Unlike startDate, startTime has no current-time default and never appears in the JSON.
	 */
	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public String getAppNum() {
		return appNum;
	}

	public void setAppNum(String appNum) {
		this.appNum = appNum;
	}

	public List<Long> getManuOrgList() {
		return manuOrgList;
	}

	public void setManuOrgList(List<Long> manuOrgList) {
		this.manuOrgList = manuOrgList;
	}

	/**
	 * There is no setter, so the list is only ever filled in place through this getter.
	 */
	public List<Long> getCheckItemList() {
		return checkItemList;
	}

}
