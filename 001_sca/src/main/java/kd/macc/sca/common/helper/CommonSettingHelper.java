/*
 * Reads the one cost-accounting setting record, loaded by the fixed ID from "cal_setting", and
 * returns its fields as arrays, strings or sets. It also copies extension fields from one entity
 * to another. Each getter calls getSettingObj again, so every call reloads the record and nothing
 * is kept between calls. Comma-separated settings may carry a leading or trailing comma, which the
 * getters strip before returning or splitting the value. The extension-field copy first collects
 * the calculation fields flagged as extension fields on enabled purchase-inbound rules, then
 * copies each one that exists on both entity types.
 */
package kd.macc.sca.common.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class CommonSettingHelper {

	/**
	 * Primary key of the single setting record that every getter here loads.
	 */
	public static final long ID = 683799445774680063L;

	/***
	 * 获取报销单据类型
	 */
	public static DynamicObject[] getExpenseBillType() {
		DynamicObject setting = getSettingObj();
		DynamicObjectCollection col = setting.getDynamicObjectCollection("expensebilltype");
		DynamicObject[] billtypes = new DynamicObject[col.size()];
		for (int i = 0; i < billtypes.length; i++) {
			// Each entry row holds its base data in fbasedataid; the array keeps row order, with
			// one element per row.
			billtypes[i] = col.get(i).getDynamicObject("fbasedataid");
		}
		return billtypes;
	}
	
	public static Object[] getExpenseBillTypeIDs() {
		DynamicObject setting = getSettingObj();
		DynamicObjectCollection col = setting.getDynamicObjectCollection("expensebilltype");
		Object[] billtypes = new Object[col.size()];
		for (int i = 0; i < billtypes.length; i++) {
			// Reads the same rows as getExpenseBillType but keeps only the primary key of each
			// base data object.
			billtypes[i] = col.get(i).getDynamicObject("fbasedataid").getPkValue();
		}
		return billtypes;
	}

	/***
	 * 获取成本暂估标准
	 *
	 */
	public static String[] getEstimatestandards() {
		DynamicObject setting = getSettingObj();
		String standards = setting.getString("esstandards");
		// Drops the first and last character, assuming the stored value is wrapped in separators:
		// ",a,b," becomes "a,b" and splits to ["a","b"]. A value shorter than two characters gives
		// no standards.
		if (standards.length() < 2) {
			return new String[0];
		}
		standards = standards.substring(1, standards.length() - 1);
		return standards.split(",");
	}

	public static DynamicObject getEsCurrency() {
		DynamicObject setting = getSettingObj();
		return setting.getDynamicObject("escurrency");
	}

	public static String getCoverMode() {
		DynamicObject setting = getSettingObj();
		return setting.getString("esconvertmode");
	}

	public static DynamicObject getRateTable() {
		DynamicObject setting = getSettingObj();
		return setting.getDynamicObject("esratetable");
	}

	/**
	 * 获取分摊依据
	 */
	public static String[] getDivideBasis() {
		String divideBasisStr = getDivideBasisStr();
		// Splits the trimmed string, so "a,b" gives ["a","b"]; an empty setting gives one empty
		// element, not an empty array.
		return divideBasisStr.split(",");
	}

	/**
	 * 获取分摊依据,返回string
	 */
	public static String getDivideBasisStr() {
		DynamicObject setting = getSettingObj();
		String divideBasisStr = setting.getString("dividebasiscols");
		// Strips at most one comma at each end, so ",a,b," becomes "a,b". Unlike
		// getEstimatestandards, a value with no surrounding commas is returned unchanged.
		if (divideBasisStr.startsWith(",")) {
			divideBasisStr = divideBasisStr.substring(1, divideBasisStr.length());
		}
		if (divideBasisStr.endsWith(",")) {
			divideBasisStr = divideBasisStr.substring(0, divideBasisStr.length() - 1);
		}
		return divideBasisStr;
	}

	/**
	 * 获取计算维度
	 */
	public static String getCalDimensionStr() {
		DynamicObject setting = getSettingObj();
		String calDimensionStr = setting.getString("caldimensioncols");
		// Trimmed the same way as getDivideBasisStr: one comma at most is removed from each end.
		if (calDimensionStr.startsWith(",")) {
			calDimensionStr = calDimensionStr.substring(1, calDimensionStr.length());
		}
		if (calDimensionStr.endsWith(",")) {
			calDimensionStr = calDimensionStr.substring(0, calDimensionStr.length() - 1);
		}
		return calDimensionStr;
	}

	public static DynamicObject getSettingObj() {
		// Loads the full object by primary key, so each caller's call is a fresh service load.
		return BusinessDataServiceHelper.loadSingle(ID, "cal_setting");
	}

	/**
	 * 获取指定分录中业务单据的编码
	 */
	public static Set<String> getBizEntityNumbers(String entryName) {
		// entryName names a multi-select entry on the setting; rows with the same base data number
		// collapse into one set element.
		DynamicObject setting = getSettingObj();
		DynamicObjectCollection biztypes = setting.getDynamicObjectCollection(entryName);
		Set<String> numbers = new HashSet<>();
		for (DynamicObject biztype : biztypes) {
			numbers.add(biztype.getDynamicObject("fbasedataid").getString("number"));
		}
		return numbers;
	}

	public static Set<String> getExFieldSet() {
		Set<String> exFieldSet = new HashSet<>();
		// Only enabled calculation-bill rules whose source bill is the purchase inbound bill
		// contribute fields.
		QFilter filter = new QFilter("sourcebill.number", "=", "im_purinbill");
		filter.and(new QFilter("enable", "=", 1));
		DynamicObjectCollection purRules = QueryServiceHelper.query("cal_calbillrule",
				"id,fieldmap.calfield,fieldmap.isextendfield", filter.toArray(), null);
		for (DynamicObject rule : purRules) {
			// Each result row is one field-map row of a rule, so a field mapped by several rules
			// ends up in the set once.
			if (rule.getBoolean("fieldmap.isextendfield")) {
				exFieldSet.add(rule.getString("fieldmap.calfield"));
			}
		}
		return exFieldSet;
	}

	public static void setExFieldValue(Set<String> exFieldSet, MainEntityType destEntiyType,
			MainEntityType srcEntityType, DynamicObject destInfo, DynamicObject srcInfo) {

		// A null or empty set means there is nothing to copy, and destInfo is left untouched.
		if (exFieldSet == null || exFieldSet.isEmpty()) {
			return;
		}

		for (String exField : exFieldSet) {
			IDataEntityProperty srcProperty = srcEntityType.findProperty(exField);
			IDataEntityProperty destProperty = destEntiyType.findProperty(exField);
			// A field is copied only when both entity types declare it; fields missing on either
			// side are skipped without error.
			if (srcProperty != null && destProperty != null) {
				if (srcProperty instanceof BasedataProp) {
					// For base data fields the source's "_id" property is read, so the destination
					// receives the referenced id rather than the source's object.
					destInfo.set(exField, srcInfo.get(exField + "_id"));
				} else {
					destInfo.set(exField, srcInfo.get(exField));
				}
			}
		}

	}

	public static void setExFieldValue(MainEntityType destEntiyType, MainEntityType srcEntityType,
			DynamicObject destInfo, DynamicObject srcInfo) {

		// This form queries the rule fields on every call; when copying many rows, fetch the set
		// once and use the overload above.
		Set<String> exFieldSet = CommonSettingHelper.getExFieldSet();
		CommonSettingHelper.setExFieldValue(exFieldSet, destEntiyType, srcEntityType, destInfo, srcInfo);
	}

}
