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
            // and the one after it form a pair.
            for (int i = 1; i < ports.length; i=i+2) {
                if (!ports[i].contains(" PortName")) {
                    continue; //если в токенах нет портов, значит мимо
                }
                int[] asd=new int[2]; //запихиваем в массив собранный токен
                // The number is the text between "=COM" and the token's first comma, so
                // "...=COM5,..." yields 5. Non-numeric text there throws NumberFormatException to
                // the caller.
                asd[0]=Integer.parseInt(ports[i].substring(ports[i].indexOf("=COM")+4,ports[i].indexOf(',')));
                asd[1]=Integer.parseInt(ports[i+1].substring(ports[i+1].indexOf("=COM")+4,ports[i+1].indexOf(',')));
                vcoms.add(asd);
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
     * Runs the utility by a path relative to the working directory. Returns at most 10000
     * characters of its output, or null when nothing was read.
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
            // The read below is a single call made after this fixed wait, so output that comes
            // later or does not fit the buffer is not returned. An interruption is only logged.
            Thread.sleep(1000L);
        } catch (InterruptedException ex) {
            Logger.log(ex);
        }
        int count = br.read(chars); //прочитали из буфера данные в массив chars
        if (count < 1) return null; //если ничего не прочтено - возвращаем null
        char[] actually = new char[count]; //если что-то написано - делаем массив под счёт знаков
        System.arraycopy(chars, 0, actually, 0, count); //копируем из chars первые count символов
        return new String(actually); //кастуем массив символов actually в строку и возвращаем
    }
}
