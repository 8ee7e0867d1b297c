// Stand-in for the platform's kd.bos.dataentity.serialization.DcJsonSerializer: DynamicObject to JSON text and back.
package kd.bos.dataentity.serialization;

public class DcJsonSerializer {
    private DynamicObjectSerializationBinder binder;

    public DcJsonSerializer() { }

    public DcJsonSerializer(kd.bos.dataentity.serialization.DynamicObjectSerializationBinder binder) {
        this.binder = binder;
    }

    public Object deserializeFromString(String text, Object unused) {
        com.alibaba.fastjson.JSONObject js = com.alibaba.fastjson.JSON.parseObject(text);
        kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType t = binder == null ? null : binder.type();
        if (t == null) {
            t = kd.bos.stub.Meta.type(js.getString("_type"));
        }
        return kd.bos.stub.Objects.fromJson(js, t);
    }

    public String serializeToString(kd.bos.dataentity.entity.DynamicObject obj, Object unused) {
        return kd.bos.stub.Objects.toJson(obj).toJSONString();
    }

    /** The stand-in keeps one language, so locale values are always written whole. */
    public void setIsLocaleValueFull(boolean full) {
    }

    /** References are always written as their ids. */
    public void setSerializeComplexProperty(boolean complex) {
    }
}
