package kr.soltadex.common.util;

import java.util.HashSet;
import java.util.Set;

import jxl.Cell;

/**
 * Checks of uploaded sheets.
 */
public class LuploadHelper {

    /** "1" when two non-blank cells of the column hold the same text, else "0". */
    public static String CheckOnly(Cell[] cells) {
        Set<String> seen = new HashSet<>();
        for (Cell cell : cells) {
            String value = cell.getContents().trim();
            if (!value.isEmpty() && !seen.add(value)) {
                return "1";
            }
        }
        return "0";
    }
}
