/*
 * Exports report data into a single-sheet Excel workbook through the jxl library. Each public
 * write method creates a workbook at outputFile, adds sheet 0 named by language entry 86, writes a
 * bold header row at row 0 through createLabel, fills data rows from row 1 through a matching
 * create…Content method, then writes and closes the workbook. setOutputFile must be called first,
 * and createLabel must run before any content because it builds the two cell formats that the add
 * helpers read from fields.
 */
package reports;

import channelserver.Device;

import clientapp.DBHelper;
import clientapp.GPRSTableModel;
import clientapp.MainWindow;
import clientapp.RemoteReportTableModel;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;

import jxl.CellView;
import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.format.Border;
import jxl.format.BorderLineStyle;
import jxl.format.UnderlineStyle;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

public class WriteExcel {

    /**
     * Header and body formats, rebuilt by every createLabel call and read by addCaption, addLabel
     * and addNumber.
     */
    private WritableCellFormat timesBold;
    private WritableCellFormat times;
    private String outputFile;
    /**
     * Default-locale date-time format shared by the devices and GPRS exporters; the remote report
     * uses RemoteReportTableModel.df instead.
     */
    private static DateFormat dt = DateFormat.getDateTimeInstance();

    /**
     * Must precede any write call; each write call builds its workbook at this path.
     */
    public void setOutputFile(String outputFile) {
        this.outputFile = outputFile;
    }

    /**
     * Copies the table model as shown, taking headers from the model and every cell as a String; a
     * non-String cell value makes the cast in createCommandReportContent throw ClassCastException.
     */
    public void writeCommandReport(GeneralTableModel tableModel) throws IOException, WriteException {
        File file = new File(outputFile);
        WorkbookSettings wbSettings = new WorkbookSettings();

        // The default locale is applied to the workbook settings rather than a fixed one.
        wbSettings.setLocale(Locale.getDefault());

        WritableWorkbook workbook = Workbook.createWorkbook(file, wbSettings);
        workbook.createSheet(MainWindow.language[86], 0);
        WritableSheet excelSheet = workbook.getSheet(0);
        createLabel(excelSheet, tableModel.getHeaders());
        createCommandReportContent(excelSheet, tableModel);

        // Cells reach the file only on write(); close() then releases the workbook and its output.
        workbook.write();
        workbook.close();
    }
    
    public void writeDevicesReport(ArrayList<DevicesReportEntry> vec) throws IOException, WriteException{
        File file = new File(outputFile);
        WorkbookSettings wbSettings = new WorkbookSettings();

        wbSettings.setLocale(Locale.getDefault());

        WritableWorkbook workbook = Workbook.createWorkbook(file, wbSettings);
        workbook.createSheet(MainWindow.language[86], 0);
        WritableSheet excelSheet = workbook.getSheet(0);
        // Eleven headers, one per column 0–10 filled by createDevicesReportContent. The replaceAll
        // turns every tag-like <...> run into a space, so "<html>A<br>B</html>" becomes " A B ".
        String[] headers = new String[11];
        headers[0] = MainWindow.language[75].replaceAll("\\<[^>]*>"," ");
        headers[1] = MainWindow.language[76].replaceAll("\\<[^>]*>"," ");
        headers[2] = MainWindow.language[77].replaceAll("\\<[^>]*>"," ");
        headers[3] = MainWindow.language[78].replaceAll("\\<[^>]*>"," ");
        headers[4] = MainWindow.language[188].replaceAll("\\<[^>]*>"," ");
        headers[5] = MainWindow.language[79].replaceAll("\\<[^>]*>"," ");
        headers[6] = MainWindow.language[80].replaceAll("\\<[^>]*>"," ");
        headers[7] = MainWindow.language[101].replaceAll("\\<[^>]*>"," ");
        headers[8] = MainWindow.language[102].replaceAll("\\<[^>]*>"," ");
        headers[9] = MainWindow.language[209].replaceAll("\\<[^>]*>"," ");
        headers[10] = MainWindow.language[128].replaceAll("\\<[^>]*>"," ");
        createLabel(excelSheet,headers);
        createDevicesReportContent(excelSheet,vec);
        workbook.write();
        workbook.close();
    }
    
    public void writeCurrentReport(ArrayList<Device> devices) throws IOException, WriteException{
        File file = new File(outputFile);
        WorkbookSettings wbSettings = new WorkbookSettings();

        wbSettings.setLocale(Locale.getDefault());

        WritableWorkbook workbook = Workbook.createWorkbook(file, wbSettings);
        workbook.createSheet(MainWindow.language[86], 0);
        WritableSheet excelSheet = workbook.getSheet(0);
        // Nineteen headers, one per column 0–18 filled by createCurrentReportContent, with the
        // same tag stripping.
        String[] headers = new String[19];
        headers[0] = MainWindow.language[22].replaceAll("\\<[^>]*>"," ");
        headers[1] = MainWindow.language[206].replaceAll("\\<[^>]*>"," ");
        headers[2] = MainWindow.language[79].replaceAll("\\<[^>]*>"," ");
        headers[3] = MainWindow.language[80].replaceAll("\\<[^>]*>"," ");
        headers[4] = MainWindow.language[26].replaceAll("\\<[^>]*>"," ");
        headers[5] = MainWindow.language[255].replaceAll("\\<[^>]*>"," ");
        headers[6] = MainWindow.language[256].replaceAll("\\<[^>]*>"," ");
        headers[7] = MainWindow.language[95].replaceAll("\\<[^>]*>"," ");
        headers[8] = MainWindow.language[270].replaceAll("\\<[^>]*>"," ");
        headers[9] = MainWindow.language[271].replaceAll("\\<[^>]*>"," ");
        headers[10] = MainWindow.language[98].replaceAll("\\<[^>]*>"," ");
        headers[11] = MainWindow.language[101].replaceAll("\\<[^>]*>"," ");
        headers[12] = MainWindow.language[102].replaceAll("\\<[^>]*>"," ");
        headers[13] = MainWindow.language[209].replaceAll("\\<[^>]*>"," ");
        headers[14] = MainWindow.language[188].replaceAll("\\<[^>]*>"," ");
        headers[15] = MainWindow.language[258].replaceAll("\\<[^>]*>"," ");
        headers[16] = MainWindow.language[418].replaceAll("\\<[^>]*>"," ");
        headers[17] = MainWindow.language[301].replaceAll("\\<[^>]*>"," ");
        headers[18] = MainWindow.language[400].replaceAll("\\<[^>]*>"," ");
        createLabel(excelSheet, headers);
        createCurrentReportContent(excelSheet, devices);
        
        workbook.write();
        workbook.close();
    }
    
    public void writeGPRSReport(ArrayList<GPRSReportEntry> vec, long allTime, long allTraffic) throws IOException,WriteException{
        File file = new File(outputFile);
        WorkbookSettings wbSettings = new WorkbookSettings();

        wbSettings.setLocale(Locale.getDefault());

        WritableWorkbook workbook = Workbook.createWorkbook(file, wbSettings);
        workbook.createSheet(MainWindow.language[86], 0);
        WritableSheet excelSheet = workbook.getSheet(0);
        // Eight headers matched to columns 0–7 of createGPRSReportContent.
        String[] headers = new String[8];
        // These headers are used as is, without tag stripping; they are the GPRS table's headers.
        headers[0] = MainWindow.language[116];
        headers[1] = MainWindow.language[160];
        headers[2] = MainWindow.language[117];
        headers[3] = MainWindow.language[98];
        headers[4] = MainWindow.language[95];
        headers[5] = MainWindow.language[118];
        headers[6] = MainWindow.language[134];
        headers[7] = MainWindow.language[387];
        createLabel(excelSheet, headers);
        createGPRSReportContent(excelSheet, vec, allTime, allTraffic);

        workbook.write();
        workbook.close();
    }
    
    /**
     * column2name is supplied by the caller as the second header; none of these headers are
     * tag-stripped.
     */
    public void writeRemoteReport(LinkedList<RemoteReportEntry> list, String column2name) throws IOException, WriteException{
        File file = new File(outputFile);
        
        WorkbookSettings wbSettings = new WorkbookSettings();

        wbSettings.setLocale(Locale.getDefault());

        WritableWorkbook workbook = Workbook.createWorkbook(file, wbSettings);
        workbook.createSheet(MainWindow.language[86], 0);
        WritableSheet excelSheet = workbook.getSheet(0);
        String[] headers = new String[4];
        headers[0] = MainWindow.language[75];
        headers[1] = column2name;
        headers[2] = MainWindow.language[78];
        headers[3] = MainWindow.language[191];
        createLabel(excelSheet, headers);
        createRemoteReportContent(excelSheet, list);

        workbook.write();
        workbook.close();
    }
    
    /**
     * Creates the body format (Times 11, wrapped, thin border) and the header format (Times 13
     * bold, wrapped, medium border), then writes header i into column i of row 0.
     */
    private void createLabel(WritableSheet sheet,String[] headers) throws WriteException {
        WritableFont times11pt = new WritableFont(WritableFont.TIMES, 11);
        times = new WritableCellFormat(times11pt);
        times.setWrap(true);
        times.setBorder(Border.ALL, BorderLineStyle.THIN);
        WritableFont times13ptBold = new WritableFont(WritableFont.TIMES, 13, WritableFont.BOLD, false,
                UnderlineStyle.NO_UNDERLINE);
        timesBold = new WritableCellFormat(times13ptBold);
        timesBold.setWrap(true);
        timesBold.setBorder(Border.ALL, BorderLineStyle.MEDIUM);

        CellView cv = new CellView();
        cv.setFormat(times);
        cv.setFormat(timesBold);
        cv.setAutosize(true);

        for (int i = 0; i < headers.length; i++) {
            addCaption(sheet, i, 0, headers[i]);
        }
    }

    /**
     * Model row r goes to sheet row r+1 because row 0 holds the headers; every column is then set
     * to autosize.
     */
    private void createCommandReportContent(WritableSheet sheet, GeneralTableModel tableModel) throws WriteException {

        int columns = tableModel.getColumnCount();
        int rows = tableModel.getRowCount();

        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < columns; c++) {
                String value = (String) tableModel.getValueAt(r, c);
                addLabel(sheet, c, r + 1, value);
            }
        }

        // jxl applies a column change only when the view is passed back through setColumnView.
        for (int c = 0; c < columns; c++) {
            CellView cell = sheet.getColumnView(c);
            cell.setAutosize(true);
            sheet.setColumnView(c, cell);
        }

    }
    
    /**
     * Each entry fills row i+1. An action other than ADD, DELETE or EDIT leaves the action cell
     * empty, the boolean type chooses entry 35 for true and 36 for false, and a null phone2 is
     * written as a single space; the other fields are written as given.
     */
    private void createDevicesReportContent(WritableSheet sheet,ArrayList<DevicesReportEntry> vec) throws WriteException{
        for (int i=0; i<vec.size(); i++){
            addLabel(sheet,0,i+1,dt.format(new Date(vec.get(i).date)));
            String action = "";
            if (vec.get(i).action==DBHelper.ADD) {action = MainWindow.language[82];}
            else if (vec.get(i).action==DBHelper.DELETE) {action = MainWindow.language[83];}
            else if (vec.get(i).action==DBHelper.EDIT) action = MainWindow.language[84];
            addLabel(sheet,1,i+1,action);
            addLabel(sheet,2,i+1,vec.get(i).IMEI);
            addLabel(sheet,3,i+1,vec.get(i).description);
            addLabel(sheet,4, i+1,vec.get(i).devType);
            String type = MainWindow.language[35];
            if (vec.get(i).type==false) type = MainWindow.language[36];
            addLabel(sheet,5, i+1,type);
            addLabel(sheet,6,i+1,vec.get(i).address);
            addLabel(sheet,7,i+1,vec.get(i).phone1);
            String phone2 = " ";
            if (vec.get(i).phone2!=null) phone2 = vec.get(i).phone2;
            addLabel(sheet,8,i+1,phone2);
            addLabel(sheet,9,i+1, vec.get(i).timetable);
            addLabel(sheet,10,i+1,vec.get(i).otap);
        }
        // Autosizes exactly the eleven columns written above.
        for(int x=0;x<11;x++){
            CellView cell = sheet.getColumnView(x);
            cell.setAutosize(true);
            sheet.setColumnView(x, cell);
        }
    }
    
    /**
     * One row per device at row i+1. A status above 0 and server mode show "+", otherwise "-".
     * Column 10 is the number 1 for the first SIM and 2 otherwise, null phones and a null server
     * address become empty text, and delivery and callback show "+" or nothing.
     */
    private void createCurrentReportContent(WritableSheet sheet,ArrayList<Device> vec) throws WriteException{
        File on = new File("pic/on.png");
        File off = new File("pic/off.png");
        for (int i=0; i<vec.size();i++){
            addLabel(sheet, 0, i+1, vec.get(i).getImei());
            addLabel(sheet, 1, i+1, vec.get(i).getDescription());
            String type = MainWindow.language[35];
            if (!vec.get(i).isIp()) type = MainWindow.language[36];
            addLabel(sheet, 2, i+1, type);
            String address;
            if (!vec.get(i).isIp()) address = vec.get(i).getIP()+" ("+vec.get(i).getPort()+")";
            else address = vec.get(i).getAddress().toString();
            addLabel(sheet, 3, i+1, address);
            if (vec.get(i).getStatus()>0) addLabel(sheet, 4,i+1,"+");
            else addLabel(sheet, 4,i+1,"-");
            if(vec.get(i).isServerMode()) addLabel(sheet, 5, i+1, "+"); 
            else addLabel(sheet, 5, i+1, "-");
            addLabel(sheet, 6, i+1, vec.get(i).getServAddress()==null ? "" : vec.get(i).getServAddress());
            addLabel(sheet, 7,i+1,vec.get(i).getFirmware()+"."+vec.get(i).getRevision());
            addLabel(sheet, 8, i+1, vec.get(i).getHardware());
            addLabel(sheet, 9, i+1, vec.get(i).getInterface());
            if (vec.get(i).getFirstSim()) addNumber(sheet, 10, i+1, 1);
            else addNumber(sheet, 10, i+1, 2);
            String phone1 = vec.get(i).getPhone1();
            if (phone1==null) phone1 = "";
            addLabel(sheet, 11, i+1, phone1);
            String phone2 = vec.get(i).getPhone2();
            if (phone2==null) phone2 = "";
            addLabel(sheet, 12, i+1, phone2);
            Date lastDate = null;
            // The stored last date is parsed as epoch milliseconds. A non-numeric or null string
            // makes Long.parseLong throw NumberFormatException, which is logged, and the cell is
            // left empty.
            try{
                lastDate = new Date(Long.parseLong(DBHelper.lastDate(vec.get(i).getImei())));
            }catch (NumberFormatException ex){ MainWindow.log(ex); }
            // Date.toString is used here, so this column is not formatted with dt like the other
            // reports.
            addLabel(sheet, 13, i+1, lastDate!=null ? lastDate.toString() : "");
            String deviceType = vec.get(i).getDevType();
            // An empty or NULL device type falls back to one of two labels chosen by isTC65().
            if (deviceType == null || deviceType.isEmpty()){
                if (vec.get(i).isTC65()) addLabel(sheet,14,i+1,MainWindow.language[189]);
                else addLabel(sheet,14,i+1,MainWindow.language[190]);
            }else{
                addLabel(sheet,14,i+1,vec.get(i).getDevType());
            }
            addLabel(sheet, 15, i+1, vec.get(i).getDelivery() ? "+" : "");
            addLabel(sheet, 16, i+1, vec.get(i).getCSQ());
            addLabel(sheet, 17, i+1, vec.get(i).getEncProt());
            addLabel(sheet, 18, i+1, vec.get(i).getCallback() ? "+" : "");
        }
        // Only columns 0–13 are autosized; columns 14–18 keep the default width.
        for(int x=0;x<14;x++){
            CellView cell = sheet.getColumnView(x);
            cell.setAutosize(true);
            sheet.setColumnView(x, cell);
        }
        
    }
    
    /**
     * Writes one row per entry, then a totals row. Balance goes through string concatenation, so
     * 12.5f prints "12.5". The connected time is formatted by dt from the long (DateFormat accepts
     * a Number as milliseconds), and the SIM column holds the number 1 or 2.
     */
    private void createGPRSReportContent(WritableSheet sheet,ArrayList<GPRSReportEntry> vec, long allTime, long allTraffic) throws WriteException{
        for (int i=0; i<vec.size(); i++){
            addLabel(sheet,0,i+1,GPRSReportEntry.getSignalLabel(vec.get(i).signal));
            addLabel(sheet,1,i+1,""+vec.get(i).balance);
            addLabel(sheet,2,i+1,dt.format(vec.get(i).connected));
            addNumber(sheet,3,i+1,vec.get(i).sim ? 1 : 2);
            addLabel(sheet,4,i+1,vec.get(i).firm+"."+vec.get(i).revision);
            // A disconnected value of 0 means no end time and leaves the cell empty.
            addLabel(sheet,5,i+1,vec.get(i).disconnected==0 ? "" : dt.format(new Date(vec.get(i).disconnected)));
            addNumber(sheet,6,i+1,vec.get(i).traffic);
            // The duration needs both ends; with connected 1000 and disconnected 61000,
            // formatTimeLength receives 60000.
            if ((vec.get(i).connected==0) || (vec.get(i).disconnected==0)) addLabel(sheet,7,i+1,"");
            else{
                addLabel(sheet,7,i+1,GPRSTableModel.formatTimeLength(vec.get(i).disconnected - vec.get(i).connected));
            }
        }
        // The totals row comes right after the data: with 3 entries, data fills rows 1–3 and
        // totals go to row 4, placing allTraffic under the traffic column and allTime under the
        // duration column.
        addLabel(sheet,0,vec.size()+1,MainWindow.language[388]);
        // allTraffic is a long, so this call resolves to the Long overload of addNumber, while the
        // int traffic above is boxed to Integer.
        addNumber(sheet,6,vec.size()+1,allTraffic);
        addLabel(sheet,7,vec.size()+1,GPRSTableModel.formatTimeLength(allTime));
        // Columns 0–6 are autosized; the duration column 7 is not.
        for(int x=0;x<7;x++){
            CellView cell = sheet.getColumnView(x);
            cell.setAutosize(true);
            sheet.setColumnView(x, cell);
        }
    }
    
    /**
     * Row i+1 holds the date formatted by RemoteReportTableModel.df, the IMEI, the description and
     * the label from getResultLabel, which is empty for an unknown type or result pair.
     */
    private void createRemoteReportContent(WritableSheet sheet,LinkedList<RemoteReportEntry> vec) throws WriteException{
        for (int i=0; i<vec.size(); i++){
            addLabel(sheet,0,i+1,RemoteReportTableModel.df.format(vec.get(i).date));
            addLabel(sheet,1,i+1,vec.get(i).IMEI);
            addLabel(sheet,2,i+1,vec.get(i).description);
            addLabel(sheet,3,i+1,RemoteReportEntry.getResultLabel(vec.get(i).entryType,vec.get(i).result));
        }
        for(int x=0;x<4;x++){
            CellView cell = sheet.getColumnView(x);
            cell.setAutosize(true);
            sheet.setColumnView(x, cell);
        }
    }

    /**
     * Header cells use timesBold, so createLabel's format setup must already have run.
     */
    private void addCaption(WritableSheet sheet, int column, int row, String s) throws WriteException {
        Label label;
        label = new Label(column, row, s, timesBold);
        sheet.addCell(label);
    }

    /**
     * The int is widened to the double that a jxl Number stores; a null Integer would throw
     * NullPointerException on unboxing.
     */
    private void addNumber(WritableSheet sheet, int column, int row, Integer integer) throws WriteException {
        jxl.write.Number number;
        number = new jxl.write.Number(column, row, integer.intValue(), times);
        sheet.addCell(number);
    }
    
    /**
     * The long becomes a double, so values above 2^53 lose their low digits.
     */
    private void addNumber(WritableSheet sheet, int column, int row, Long integer) throws WriteException {
        jxl.write.Number number;
        number = new jxl.write.Number(column, row, integer.longValue(), times);
        sheet.addCell(number);
    }

    /**
     * Body text cells all share the times format built in createLabel.
     */
    private void addLabel(WritableSheet sheet, int column, int row, String s) throws WriteException {
        Label label;
        label = new Label(column, row, s, times);
        sheet.addCell(label);
    }
    
}
