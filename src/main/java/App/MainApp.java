/*
 * JavaFX entry point. main creates the shared SerialHandler and reads the debug flag and log file
 * from the arguments into FxLinks before launch. start builds the window from FXML, a stylesheet
 * and an icon, and closing the window closes the serial port and exits the platform. The stage and
 * icon are kept in static fields for other classes to use.
 */
package App;

import PelmeVo.FxLinks;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Objects;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;

//************************************************************************************
//** Интерфейс программы
//************************************************************************************
public class MainApp extends Application
{
   /**
    * Null until start runs.
    */
   private static Stage PrimaryStage; //Объект главной сцены интерфейса программы
   private static final ArrayList<Runnable> CloseList = new ArrayList<>(); //Массив
                          //объектов для выполнения при закрытии

   private static Image MainApp_Icon;
   @Override
   public void start(Stage Pstage) throws IOException //Запуск
   {
       // requireNonNull turns a missing resource into an immediate NullPointerException at
       // startup.
       Parent root = FXMLLoader.load(Objects.requireNonNull(this.getClass().getResource("/fxml/MainApp.fxml")));
       Scene scene = new Scene(root);
       scene.getStylesheets().addAll(Objects.requireNonNull(this.getClass().getResource("/styles/FXML_Style.css")).toString());
       Pstage.setScene(scene);
       Pstage.setTitle("RS-485 загрузчик SILINES v." + MainApp.AppVersion);
       MainApp_Icon = new Image(Objects.requireNonNull(this.getClass().getResource("/img/favicon.png")).toString());
       Pstage.getIcons().setAll(MainApp_Icon);
       Pstage.setResizable(true);
       Pstage.setMinWidth(800);
       // Debug mode gets a taller window, 570 instead of 410 pixels.
       Pstage.setMinHeight(FxLinks.DebugMode ? 570 : 410);
       Pstage.setWidth(800);
       Pstage.setHeight(FxLinks.DebugMode ? 570 : 410);
       // Routes a window close through CloseHandler so the port is closed before exit.
       Pstage.setOnCloseRequest(event -> CloseHandler());
       PrimaryStage = Pstage;
       Pstage.show();
   }
   public static Stage getStage()//Позволяет остальным частям программы получить доступ к объекту основной сцены
   {
       return PrimaryStage;
   }
   public static Image getIcon()
   {
       return MainApp_Icon;
   }

    public static void CloseHandler()
    {
        FxLinks.Serial_Handler.closePort();
        Platform.exit();
    }

    public static void main(String[] args)
    {
        // Created before launch so it exists before any JavaFX code runs.
        FxLinks.Serial_Handler = new SerialHandler();
        FxLinks.DebugLogFile = null;
        FxLinks.DebugMode = false;

        //Проверяем атрибуты командной строки - "DEBUG" и имя файла журнала
        if(args.length==1 || args.length==2) {
            // Debug needs the first argument to be exactly "DEBUG", and a log file is taken only
            // with a second argument: "DEBUG log.txt" sets both, while "log.txt" alone sets
            // neither.
            FxLinks.DebugMode = "DEBUG".equals(args[0]);

            if(FxLinks.DebugMode && args.length==2) {
                FxLinks.DebugLogFile = new File(args[1]);
            }
        }

        launch();
    }
    public static final String AppVersion = "1.00";
}
