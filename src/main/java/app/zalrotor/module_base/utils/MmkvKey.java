/*
 * Key names for stored search records and UUID data, shared as static strings.
 */
package app.zalrotor.module_base.utils;

public class MmkvKey {
    public static String SEARCH_RECORD = "search_record";
    public static String UUID_DATA = "uuid_data";
}
