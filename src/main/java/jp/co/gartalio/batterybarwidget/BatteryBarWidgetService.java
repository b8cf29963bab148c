/*
 * Drives periodic battery widget updates while the service is alive. onCreate builds a stream that
 * ticks every second with elapsed time in milliseconds, moves each tick onto the creating thread's
 * looper, and feeds it to an UpdateSubscriber wrapping a BatteryUpdateSource. It then loads widget
 * settings and schedules alarms. The disposables field doubles as the "already set up" flag;
 * onDestroy disposes the subscription and nulls both fields so a later onCreate can subscribe
 * again. onGetViewFactory hands out a WidgetViewFactory bound to the application context.
 */
package jp.co.gartalio.batterybarwidget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.RemoteViewsService;

import core.BufferSize;
import core.TaskScheduler;
import core.TaskWorker;

import disposal.DisposableGroup;

import text.Strings;

import checks.Checks;

import operators.IntervalPublisher;
import operators.ScheduledSubscriber;
import operators.TimedPublisher;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

import immediate.ImmediatePublisher;

import widget.BatteryUpdateSource;
import widget.WidgetViewFactory;

import streams.EventStream;

import subscribers.UpdateSubscriber;

import pools.SchedulerPool;

import settings.WidgetSettings;

import plugins.Plugins;

import mainthread.Defaults;
import mainthread.HandlerTaskScheduler;

import alarm.AlarmScheduler;

/**
 * バッテリーバーウィジェットのリモートウィジェットサービスです。
 * リスナーを起動します。
 */
public final class BatteryBarWidgetService extends RemoteViewsService {
    public static final int DEFAULT_VALUE = 0;

    /**
     * ポインタ解除用のDisposableGroupです。
     */
    public DisposableGroup disposables;

    /**
     * 購読者です。
     */
    public UpdateSubscriber updateSubscriber;


    @Override
    public void onCreate() {
        super.onCreate();

        // 二重に購読処理が設定されるのを防ぐ。
        if (null != disposables) {
            // disposables is only non-null after an earlier setup that onDestroy has not yet torn
            // down, so returning here keeps a second ticking subscription from being added.
            return;
        }

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);

        // ポインタ解除保持用のコレクションを作成
        disposables = new DisposableGroup(0);
        Checks.checkValueNotNull(appWidgetManager, "appWidgetManager");

        // 1秒ごとにイベントを発行し、その間隔をミリ秒で計測する
        TimeUnit unit = TimeUnit.SECONDS;
        TaskScheduler scheduler = SchedulerPool.defaultScheduler;
        Objects.requireNonNull(unit, "unit is null");
        Objects.requireNonNull(scheduler, "scheduler is null");
        // Both the initial delay and the period evaluate to 1, so with SECONDS the first tick
        // arrives after one second and then every second.
        IntervalPublisher interval = new IntervalPublisher(Math.max(0L, 1L), Math.max(0L, 1L), unit, scheduler);
        TimeUnit intervalUnit = TimeUnit.MILLISECONDS;
        Objects.requireNonNull(intervalUnit, "unit is null");
        // Each interval tick is wrapped with the time since the previous one, measured in
        // milliseconds on the same scheduler.
        EventStream systemObservable = new TimedPublisher(interval, intervalUnit, scheduler);

        // 現在のスレッドのLooperでイベントを受け取る
        Looper looper = Looper.myLooper();
        int mainThreadDefault = Defaults.value;
        // Looper.myLooper() is null on a thread without a looper, so setup stops here before any
        // subscription exists.
        if (looper == null) {
            throw new NullPointerException("looper == null");
        }
        HandlerTaskScheduler handlerScheduler = new HandlerTaskScheduler(new Handler(looper));
        int bufferSize = BufferSize.SIZE;
        if (bufferSize <= 0) {
            throw new IllegalArgumentException(Strings.concat("bufferSize > 0 required but it was ", bufferSize));
        }

        // 送信元と送信先をワイヤリング
        BatteryUpdateSource updateSource = new BatteryUpdateSource(this, appWidgetManager);
        UpdateSubscriber subscriber = new UpdateSubscriber(updateSource);
        try {
            // In the other branch, ticks go through a ScheduledSubscriber that hands them to a
            // worker from the handler scheduler, queuing up to bufferSize items, so the update
            // source runs on the looper thread.
            if ((Object) handlerScheduler instanceof ImmediatePublisher) {
                systemObservable.subscribe(subscriber);
            } else {
                TaskWorker worker = handlerScheduler.createWorker();
                systemObservable.subscribe(new ScheduledSubscriber(subscriber, worker, false, bufferSize));
            }
        } catch (NullPointerException e) {
            throw e;
        } catch (Throwable e) {
            // Other throwables go through throwIfFatal and are reported to Plugins.onError. They
            // are then rethrown as a NullPointerException carrying the original as its cause.
            Checks.throwIfFatal(e);
            Plugins.onError(e);
            NullPointerException npe = new NullPointerException("Actually not, but can't throw other exceptions due to RS");
            npe.initCause(e);
            throw npe;
        }

        updateSubscriber = subscriber;
        // Registering the subscriber in the group lets onDestroy stop the ticks by disposing the
        // group.
        disposables.add(updateSubscriber);

        // AlarmSchedulerのスケジュール処理
        WidgetSettings.initialize(this);

        // WidgetSettings.initialize must run first because widgetIds and displayMode are read from
        // it here; a displayMode of 1 becomes the true flag.
        AlarmScheduler.schedule(
                this,
                appWidgetManager,
                WidgetSettings.widgetIds,
                (WidgetSettings.displayMode == 1));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // START_REDELIVER_INTENT : onStartCommand後に強制終了された場合、
        //                          強制終了に対応した再起動を行うまでインテントを保存しておく
        return START_REDELIVER_INTENT;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {
        // Teardown only happens after a completed setup. Clearing both fields lets the next
        // onCreate pass its guard.
        if (null != updateSubscriber) {
            if (null != disposables) {
                disposables.remove(updateSubscriber);
                disposables.dispose();
            }

            updateSubscriber = null;

        // ポインターの削除
            disposables = null;
        }

        super.onDestroy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // The intent is otherwise unused but must be non-null.
        Checks.checkParameterNotNull(intent, "intent");

        Context applicationContext = getApplicationContext();
        Checks.checkValueNotNull(applicationContext, "applicationContext");

        WidgetViewFactory viewFactory = new WidgetViewFactory();
        // The factory receives the application context rather than this service instance.
        viewFactory.context = applicationContext;

        return viewFactory;
    }
}
