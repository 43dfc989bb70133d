/*
 * One category tab as Gson reads it from the category list payload: its numeric id and its display
 * name.
 */
package app.zalrotor.library_network.bean;

public class HomeCategoryListBean {
    private Integer typeId;
    private String typeName;

    public Integer getTypeId() {
        return typeId;
    }

    public String getTypeName() {
        return typeName;
    }
}
