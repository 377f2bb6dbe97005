/*
 * Daemon thread that sleeps a set number of milliseconds, then posts its task once to the JavaFX
 * thread; update, reset and disable interrupt the sleep to restart or end the countdown.
 */
package Utils;

import javafx.application.Platform;

public class UtilsTimer extends Thread {
    private int CountdownCounter;
    private boolean stop;
    private Runnable task;

    public UtilsTimer(int CountdownMS, Runnable newTask, boolean start){
        this.CountdownCounter = CountdownMS;
        this.stop = false;
        this.task = newTask;
        // Daemon, so a pending timer does not keep the JVM running at exit.
        setDaemon(true);
        //Запуск потока
        if (start){start();}
    }

    @Override
    public void run() {
        // An interrupt lands in the empty catch, so the loop sleeps again with the current
        // CountdownCounter unless stop was set.
        while(!stop){
            try {
                Thread.sleep(this.CountdownCounter);
                // Set before posting, so the loop ends and the task is posted only once.
                this.stop = true;
                if (this.task != null) {Platform.runLater(this.task);}
            } catch (InterruptedException interruptedException) {
                //Пробуждение таймера при поступлении команды
            }
        }
    }

    //Обновление таймера
    public synchronized void update(int newCounter){
        this.CountdownCounter = newCounter;
        this.interrupt();
    }

    //Обновление таймера с изменением задачи
    public synchronized void update(int newCounter, Runnable newTask){
        this.CountdownCounter = newCounter;
        this.task = newTask;
        this.interrupt();
    }

    //Перезапуск отсчета с текущим значением таймера
    public synchronized void reset(){this.interrupt();}

    //Отключение таймера
    public synchronized void disable(){
        this.stop = true;
        this.interrupt();
    }

    //Проверка, остановлен ли таймер
    public boolean isStoped(){return this.stop;}
}
