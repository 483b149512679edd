/*
 * Builds a three-row .xls in memory with jxl and checks how ReadExcelUtils maps the rows below the
 * title by row and column index.
 */
package kr.soltadex.common.util;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Map;

import org.junit.Test;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

public class ReadExcelUtilsTest {

    @Test
    public void rowsUnderTheTitleComeByNumberWithNumbersAsDoublesAndEmptyCellsAsText() throws Exception {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        WritableWorkbook workbook = Workbook.createWorkbook(os);
        WritableSheet sheet = workbook.createSheet("partners", 0);
        sheet.addCell(new Label(0, 0, "name"));
        sheet.addCell(new Label(1, 0, "phone"));
        sheet.addCell(new Label(2, 0, "group"));
        sheet.addCell(new Label(0, 1, "Li"));
        sheet.addCell(new Label(1, 1, "13800000000"));
        // A numeric cell is expected back as the Double 3.0, while the digit string in the column
        // beside it stays text.
        sheet.addCell(new jxl.write.Number(2, 1, 3));
        sheet.addCell(new Label(0, 2, "Wang"));
        workbook.write();
        workbook.close();

        Map<Integer, Map<Integer, Object>> rows =
                new ReadExcelUtils(new ByteArrayInputStream(os.toByteArray()), "partners.xls").readExcelContent();

        // Two entries: title row 0 is skipped, and data rows keep their sheet numbers 1 and 2.
        assertEquals(2, rows.size());
        assertEquals("Li", rows.get(1).get(0));
        assertEquals("13800000000", rows.get(1).get(1));
        assertEquals(3.0, rows.get(1).get(2));
        assertEquals("Wang", rows.get(2).get(0));
        // Wang's row has no cell in column 2, yet the map holds an empty string there rather than
        // null.
        assertEquals("", rows.get(2).get(2));
    }
}
