/*
 * Tracks one download-and-install flow for display: the phase, byte counts, a smoothed transfer
 * speed and the texts for each step. begin resets every counter and enters DOWNLOAD, received
 * feeds byte progress, and overall, etaAt, title and the static formatters turn that state into UI
 * values. overall remembers each result so ERROR can show the last value.
 */
package ru.tormetix.store;

import java.util.Locale;

final class TransferState {
    enum Phase { IDLE, CATALOG, DOWNLOAD, VERIFY, INSTALL, CONFIRM, SUCCESS, ERROR }
    Phase phase = Phase.IDLE;
    String name = "Выберите приложение", file = "", version = "", message = "Загрузки и установка появятся здесь";
    long total, received;
    double speed;
    private long lastSample, lastBytes, started;
    int session = -1, installedProgress;
    private int previousOverall;
    void begin(String n, String f, String v, long size, long now) { name=n;file=f;version=v;total=size;received=0;speed=0;lastSample=now;started=now;lastBytes=0;installedProgress=0;session=-1;previousOverall=0; phase=Phase.DOWNLOAD; message="Скачиваем проверенный пакет"; }
    /**
     * Progress is clamped to total and never goes down. Speed is resampled only after at least 300
     * ms: the first sample is taken as is, and later ones are blended 65/35 with the previous
     * speed. For example, 600000 new bytes over 500 ms gives 1200000 B/s.
     */
    void received(long bytes, long now) { received = Math.max(received, Math.min(total, bytes)); long dt=now-lastSample; if(dt>=300){ double s=(received-lastBytes)*1000.0/dt; speed=speed==0?s:speed*0.65+s*0.35; lastSample=now; lastBytes=received; } }
    /**
     * Integer percent; a total of zero or less gives 0.
     */
    int filePercent() { return total <= 0 ? 0 : (int) Math.min(100, received * 100 / total); }
    /** One overall percentage. It leaves room for SHA verification and final confirmation; on error it keeps the last value below 100. */
    int overall() { int result; switch(phase){case DOWNLOAD: result=filePercent()*82/100; break; case VERIFY: result=86; break; case INSTALL: result=90+installedProgress*8/100; break; case CONFIRM: result=98; break; case SUCCESS: result=100; break; case ERROR: return Math.min(99, previousOverall); default: result=0;} previousOverall=result; return result; }
    boolean animated() { return phase==Phase.CATALOG || phase==Phase.DOWNLOAD || phase==Phase.VERIFY || phase==Phase.INSTALL || phase==Phase.CONFIRM; }
    /**
     * Remaining bytes divided by speed, rounded up: 5000000 left at 2000000 B/s gives 3 seconds.
     * Returns -1 when there is no estimate.
     */
    long eta() { return phase==Phase.DOWNLOAD && speed >= 1 && received != 0 ? (long) Math.ceil(Math.max(0, total - received) / speed) : -1; }
    /** Speed samples older than three seconds count as stalled, so speed and ETA do not stay frozen. */
    double speedAt(long now){ return now-lastSample>3000?0:speed; }
    long etaAt(long now){ return speedAt(now)<1?-1:eta(); }
    String title() { switch(phase){case CATALOG: return "Проверка каталога"; case DOWNLOAD: return "Загрузка файла"; case VERIFY: return "Проверка SHA-256"; case INSTALL: return "Установка"; case CONFIRM: return "Подтвердите на ГУ"; case SUCCESS: return "Готово. Установлено"; case ERROR: return "Требуется внимание"; default: return "Центр загрузок"; } }
    /**
     * Uses decimal units (steps of 1000), and a negative size prints a dash.
     */
    static String bytes(long b){ if(b<0) return "—"; if(b>=1000000000L) return String.format(new Locale("ru"),"%.2f ГБ",b/1e9); if(b>=1000000L) return String.format(new Locale("ru"),"%.1f МБ",b/1e6); if(b>=1000L) return String.format(new Locale("ru"),"%.1f КБ",b/1e3); return b+" Б"; }
    /**
     * Hours drop the seconds: 3725 gives "1 ч 2 мин".
     */
    static String duration(long seconds){ if(seconds<0) return "Уточняется"; if(seconds<60)return seconds+" сек"; if(seconds<3600)return(seconds/60)+" мин"+(seconds%60==0?"":" "+(seconds%60)+" сек"); return(seconds/3600)+" ч"+(seconds%3600/60==0?"":" "+(seconds%3600/60)+" мин"); }
}
