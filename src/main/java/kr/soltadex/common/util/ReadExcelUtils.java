package kr.soltadex.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import jxl.Cell;
import jxl.NumberCell;
import jxl.Sheet;
import jxl.Workbook;
import jxl.read.biff.BiffException;

/**
 * Reads the first sheet of an .xls workbook (jxl).
 */
public class ReadExcelUtils {
    private final Workbook workbook;

    public ReadExcelUtils(InputStream is, String fileName) throws IOException {
        try {
            workbook = Workbook.getWorkbook(is);
        } catch (BiffException e) {
            throw new IOException(fileName + " is not an .xls workbook: " + e.getMessage(), e);
        }
    }

    /**
     * The rows under the title row, by row number (from 1), each a map from column number (from 0)
     * to the cell: a Double for a number cell, else its text ("" when empty). Every row has all
     * the columns of the sheet.
     */
    public Map<Integer, Map<Integer, Object>> readExcelContent() {
        Sheet sheet = workbook.getSheet(0);
        Map<Integer, Map<Integer, Object>> content = new LinkedHashMap<>();
        for (int r = 1; r < sheet.getRows(); r++) {
            Map<Integer, Object> row = new LinkedHashMap<>();
            for (int c = 0; c < sheet.getColumns(); c++) {
                Cell cell = sheet.getCell(c, r);
                row.put(c, cell instanceof NumberCell ? (Object) ((NumberCell) cell).getValue() : cell.getContents());
            }
            content.put(r, row);
        }
        workbook.close();
        return content;
    }
}
