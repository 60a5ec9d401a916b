package utils;

import channelserver.NIOServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Управление виртуальными ком-портами
 */
public class Com0Com {
    /**
     * Parses the output of "setupc list" into pairs of port numbers. Returns an empty list when
     * the utility printed nothing.
     */
    public static ArrayList<int[]> getComs() throws IOException {
        String list = getList(); //берём список
//устанавливаем токены для сканирования его и дальнейшего анализа по ним <comX, comY>
        ArrayList<int[]> vcoms=new ArrayList<>();
        if (list!=null) {
            String[] ports = list.split("CNC");
            // Token 0 is the text before the first "CNC" and is skipped. From index 1, each token
            // and the one after it form a pair; a last token with no partner is skipped.
            for (int i = 1; i + 1 < ports.length; i=i+2) {
                if (!ports[i].contains(" PortName")) {
                    continue; //если в токенах нет портов, значит мимо
                }
                int[] pair=new int[2]; //запихиваем в массив собранный токен
                // The number is the text between "=COM" and the token's first comma, so
                // "...=COM5,..." yields 5. Non-numeric text there throws NumberFormatException to
                // the caller.
                pair[0]=Integer.parseInt(ports[i].substring(ports[i].indexOf("=COM")+4,ports[i].indexOf(',')));
                pair[1]=Integer.parseInt(ports[i+1].substring(ports[i+1].indexOf("=COM")+4,ports[i+1].indexOf(',')));
                vcoms.add(pair);
            }
        }
        return vcoms; //Возвращаем уже готовый массив пар номеров портов <comX, comY>
    }

    //вспомогательная функция для сбора инфы об установленных ком-портах
    private static String getList() throws IOException {
        return execute("list");
    }

    //служебная функция исполнения команд setupc
    private static String execute(String command) throws IOException {
        return execute(command, "setupc.exe");
    }
    /**
     * Runs the utility by a path relative to the working directory. Returns its whole output,
     * or null when nothing was read.
     */
    private static String execute(String command, String util) throws IOException {
        ProcessBuilder pb;
        if (NIOServer.serv64){
            pb = new ProcessBuilder("com0com/" + util, command);
        }else{
            pb = new ProcessBuilder("com0com/" + util, command);
        }
        Process process = pb.start(); //процесс запустили
        InputStream is = process.getInputStream(); //поток вывода процесса взяли для возврата вывода setupc
        BufferedReader br = new BufferedReader(new InputStreamReader(is)); //поток ввода байтов превратили в поток ввода символов
        char[] chars = new char[10000];
        //ждём секунду, чтобы утилита успела вывести результат
        try {
            // The reads below go on until the output ends, so output that comes later or in
            // several chunks is returned too. An interruption is only logged.
            Thread.sleep(1000L);
        } catch (InterruptedException ex) {
            Logger.log(ex);
        }
        StringBuilder actually = new StringBuilder();
        int count;
        while ((count = br.read(chars)) > 0) { //прочитали из буфера данные в массив chars
            actually.append(chars, 0, count); //копируем из chars первые count символов
        }
        if (actually.length() < 1) return null; //если ничего не прочтено - возвращаем null
        return actually.toString(); //кастуем собранные символы в строку и возвращаем
    }
}
