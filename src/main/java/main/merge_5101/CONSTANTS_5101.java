/*
 * Holds the SQL text the merge job runs, each with ? placeholders that the caller binds by
 * position from a LinkedHashMap keyed 1, 2 and so on.
 */
package main.merge_5101;

public class CONSTANTS_5101
{
	public static final String UPDATE_SUCCESS_TASKS =  "update bdi_tbl_34 set bdi_attrib_568=now(), bdi_attrib_569=100,bdi_attrib_572 = null where bdi_attrib_560=?;";
	
	public static final String UPDATE_ERROR_TASKS = "update bdi_tbl_34 set bdi_attrib_568=now(), bdi_attrib_569=25, bdi_attrib_572=? where bdi_attrib_560=?;";
	
	/**
	 * Left outer joins keep the bdi_tbl_1043 row even when no 'Table Format' row matches, so
	 * bdi_attrib_1802 then comes back null, which the caller reads as 0.
	 */
	public static final String GETHEADERANDFORMAT = "select d.bdi_attrib_1802, a.bdi_attrib_883 from bdi_tbl_1043 a left outer join bdi_tbl_1161 c on a.bdi_attrib_8000 = c.bdi_attrib_8000 left outer join bdi_tbl_1071 b on a.bdi_attrib_8000 = b.bdi_attrib_8000  left outer join bdi_tbl_1420 d on d.bdi_attrib_1803 = c.bdi_attrib_8005 and d.bdi_attrib_1801 = 'Table Format' where b.bdi_attrib_1100 = ?";
	
	public static final String GETTABLEID = "select bdi_attrib_8000 from bdi_tbl_1071 where bdi_attrib_1100 = ?";
	
	public static final String UPDATETOTAL = "update bdi_tbl_1043 set bdi_attrib_875 = ? where bdi_attrib_8000 = ?";
	
	public static final String UPDATEREFRESH = "update bdi_tbl_1043 set bdi_attrib_895 = ? where bdi_attrib_8000 = ?";
	
	/**
	 * The inner select is compared with =, so it must yield at most one row.
	 */
	public static final String GETFILENAMEPATTERN = "Select bdi_attrib_8006, bdi_attrib_8007 from bdi_tbl_1161 where bdi_attrib_8000=(Select bdi_attrib_8000 from bdi_tbl_1071 where bdi_attrib_1100=?);";
	
	
}
