/*
 * Builds the whole location-tracking graph in its constructor and hands out its entry points.
 * Sensors, samplers and trackers are created first, then gathered into a list of place-event
 * handlers that an EventSource drives. A PlaceEventDispatcher wraps that EventSource, and a
 * LocationMonitor calls the dispatcher. Most handlers are then attached back to the monitor, and a
 * composite listener is registered with the place registry so place updates reach the detector.
 * getLocationMonitor must be called afterwards, because it supplies the airplane-mode monitor that
 * every dispatcher flush uses.
 */
package com.zalsavo.faar.service.location;

import android.content.Context;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.wifi.WifiManager;

import com.ralrelix.android.util.TimeProvider;
import com.ralrelix.internal.settings.SettingsStore;
import com.zalsavo.faar.service.Scheduler;
import com.zalsavo.faar.service.WakeLocker;
import com.zalsavo.faar.service.coordination.ServiceCoordinator;
import com.zalsavo.faar.service.events.CompositeListener;
import com.zalsavo.faar.service.location.airplane.AirplaneModeBroadcastReceiver;
import com.zalsavo.faar.service.location.clock.ClockListener;
import com.zalsavo.faar.service.location.detection.ArrivalTracker;
import com.zalsavo.faar.service.location.detection.DwellTracker;
import com.zalsavo.faar.service.location.detection.EventSource;
import com.zalsavo.faar.service.location.detection.LocationRequester;
import com.zalsavo.faar.service.location.detection.MonitorHub;
import com.zalsavo.faar.service.location.detection.PlaceDetector;
import com.zalsavo.faar.service.location.detection.PlaceDetectorListener;
import com.zalsavo.faar.service.location.detection.PlaceSource;
import com.zalsavo.faar.service.location.detection.PlaceTimer;
import com.zalsavo.faar.service.location.detection.WifiScanListener;
import com.zalsavo.faar.service.location.pipeline.PlacePipeline;
import com.zalsavo.faar.service.location.pipeline.PlaceSink;
import com.zalsavo.faar.service.location.pipeline.PlaceSinkAdapter;
import com.zalsavo.faar.service.location.pipeline.PlaceStateSink;
import com.zalsavo.faar.service.location.recording.PlaceRecorder;
import com.zalsavo.faar.service.location.sampling.ExitTracker;
import com.zalsavo.faar.service.location.sampling.SampleCollector;
import com.zalsavo.faar.service.location.sampling.SampleFilter;
import com.zalsavo.faar.service.location.sampling.SampleRecorder;
import com.zalsavo.faar.service.location.sampling.SampleTrigger;
import com.zalsavo.faar.service.location.sensors.LocationSource;
import com.zalsavo.faar.service.location.sensors.PrimarySensor;
import com.zalsavo.faar.service.location.sensors.SensorController;
import com.zalsavo.faar.service.location.sensors.WifiSensor;
import com.zalsavo.faar.service.location.sensors.impl.BatterySensorImpl;
import com.zalsavo.faar.service.location.sensors.impl.ContextHolder;
import com.zalsavo.faar.service.location.sensors.impl.DefaultMotionSensor;
import com.zalsavo.faar.service.location.sensors.impl.LocationSourceImpl;
import com.zalsavo.faar.service.location.sensors.impl.NetworkSensorImpl;
import com.zalsavo.faar.service.location.sensors.impl.PlaceSensorImpl;
import com.zalsavo.faar.service.location.sensors.impl.PrimarySensorImpl;
import com.zalsavo.faar.service.location.sensors.impl.SensorBus;
import com.zalsavo.faar.service.location.sensors.impl.WifiScannerImpl;
import com.zalsavo.faar.service.location.settings.FallbackSettings;
import com.zalsavo.faar.service.location.settings.LocationSettings;
import com.zalsavo.faar.service.places.PlaceListener;
import com.zalsavo.faar.service.places.PlaceRegistry;
import com.zalsavo.faar.service.places.activity.detection.ActivityDetector;
import com.zalsavo.faar.service.util.Clock;
import com.zalsavo.faar.service.util.SystemTimeProvider;
import com.zalsavo.faar.service.util.UserContextProperties;
import com.dorrizo.usercontext.internal.service.UserContextService;

import java.util.ArrayList;
import java.util.List;

public final class LocationBuilder
{

    private final Context context;
    private LocationSource currentLocation;
    private final TimeProvider timeProvider;
    private final PlacePipeline placePipeline;
    private PlaceSource placeSource;
    private final LocationMonitor locationMonitor;
    private final PlaceEventDispatcher placeEventDispatcher;
    private PrimarySensor primarySensor;
    private PlaceListener placeListener;
    private final LocationSettings locationSettings;
    private final LocationSettings fallbackSettings;
    private PlaceDetector placeDetector;
    private final WifiSensor wifiSensor;
    private final LocationRequester locationRequester;
    private final LocationManager locationManager;
    private final PlaceSink placeSink;
    private final SensorController networkSensor;
    private final BatterySensorImpl batterySensor;
    private final WifiManager wifiManager;
    private final WifiScannerImpl wifiScanner;

    public LocationBuilder(Context context, UserContextProperties usercontextproperties, ActivityDetector activitydetector, PlaceRegistry placeregistry, ServiceCoordinator servicecoordinator, UserContextService usercontextservice)
    {
        this.context = context;
        // The WifiManager fetched here is shared by the scanner and the wifi sensor created below.
        wifiManager = (WifiManager)context.getSystemService("wifi");
        locationManager = (LocationManager)context.getSystemService("location");
        timeProvider = new SystemTimeProvider();
        // This one sink is shared by the pipeline's two adapters, both sample collectors, the
        // sample filter, the place sensor and the monitor hub.
        placeSink = new PlaceSink();
        PlaceSinkAdapter placesinkadapter = new PlaceSinkAdapter(placeSink);
        PlaceStateSink placestatesink = new PlaceStateSink(placeSink);
        placePipeline = new PlacePipeline(placesinkadapter, placestatesink);
        // networkSensor is the SensorController on which LocationMonitor arms its timer, and the
        // one the airplane-mode monitor pauses and resumes.
        networkSensor = new NetworkSensorImpl(new ContextHolder(context));
        batterySensor = new BatterySensorImpl(context);
        wifiScanner = new WifiScannerImpl(wifiManager);
        wifiSensor = new WifiSensor(wifiManager);
        locationSettings = new LocationSettings(usercontextproperties, context);
        // fallbackSettings is a FallbackSettings typed as LocationSettings. Both settings objects
        // go to the EventSource, while only locationSettings reaches the requester, the place
        // sensor and the monitor.
        fallbackSettings = new FallbackSettings();
        locationRequester = new LocationRequester(wifiSensor, usercontextproperties, locationSettings);
        Scheduler scheduler = new Scheduler(context, timeProvider);
        Clock clock = new Clock(timeProvider);
        // The bus gets three listeners in this order: the place-sensor collector, the location
        // collector, then the primary sensor.
        SensorBus sensorbus = new SensorBus(timeProvider);
        // Two separate collectors are built from the same arguments. This one is fed by the bus
        // and given to the place sensor. The other is fed by both the bus and the location source,
        // and is used by the filter, the sample recorder and the exit tracker.
        SampleCollector placeSensorCollector = new SampleCollector(timeProvider, placeSink);
        sensorbus.addListener(placeSensorCollector);
        SampleCollector locationCollector = new SampleCollector(timeProvider, placeSink);
        sensorbus.addListener(locationCollector);
        SampleFilter samplefilter = new SampleFilter(timeProvider, locationCollector, placeSink);
        primarySensor = new PrimarySensorImpl(timeProvider, placePipeline, samplefilter, activitydetector, placeregistry, usercontextservice);
        sensorbus.addListener(primarySensor);
        WifiScanListener wifiscanlistener = new WifiScanListener(wifiScanner);
        List<WifiScanListener> wifiScanListeners = new ArrayList<>();
        wifiScanListeners.add(wifiscanlistener);
        LocationProviderMonitor locationprovidermonitor = new LocationProviderMonitor(context);
        ArrivalTracker arrivaltracker = new ArrivalTracker(placePipeline, locationRequester);
        ContextHolder contextholder = new ContextHolder(context);
        PlaceSensorImpl placesensorimpl = new PlaceSensorImpl(contextholder, placeSink, locationRequester, timeProvider, wifiScanListeners, clock, placeSensorCollector, locationSettings);
        // currentLocation is the only LocationSource built. It gains listeners in this order:
        // locationCollector here, monitorhub once the detector exists, and primarySensor at the
        // end of the constructor.
        currentLocation = new LocationSourceImpl(placesensorimpl);
        currentLocation.addListener(locationCollector);
        placeDetector = new PlaceDetector(arrivaltracker, currentLocation, locationprovidermonitor, timeProvider, placePipeline, placeregistry, usercontextservice);
        DwellTracker dwelltracker = new DwellTracker(batterySensor, placeDetector);
        MonitorHub monitorhub = new MonitorHub(wifiScanner, sensorbus, new DefaultMotionSensor(), placeSink, primarySensor, timeProvider);
        currentLocation.addListener(monitorhub);
        SampleTrigger sampletrigger = new SampleTrigger(primarySensor);
        SampleRecorder samplerecorder = new SampleRecorder(locationCollector, placeDetector);
        PlaceDetectorListener placedetectorlistener = new PlaceDetectorListener(placeDetector);
        placeSource = new PlaceSource();
        PlaceRecorder placerecorder = new PlaceRecorder(timeProvider, batterySensor);
        ClockListener clocklistener = new ClockListener(clock);
        ExitTracker exittracker = new ExitTracker(locationCollector);
        // The EventSource receives this list in this order. placeDetector is both the last handler
        // and a separate EventSource argument.
        List<PlaceEventHandler> placeEventHandlers = new ArrayList<>();
        placeEventHandlers.add(placeSource);
        placeEventHandlers.add(placedetectorlistener);
        placeEventHandlers.add(samplerecorder);
        placeEventHandlers.add(clocklistener);
        placeEventHandlers.add(placerecorder);
        placeEventHandlers.add(dwelltracker);
        placeEventHandlers.add(exittracker);
        placeEventHandlers.add(sampletrigger);
        placeEventHandlers.add(monitorhub);
        placeEventHandlers.add(placeDetector);
        PlaceTimer placetimer = new PlaceTimer(timeProvider);
        EventSource eventsource = new EventSource(placeEventHandlers, placeDetector, placetimer, locationSettings, fallbackSettings);
        // The dispatcher starts without a listener or an airplane-mode monitor. In this class only
        // getLocationMonitor sets the monitor, and every flush calls drainListeners on it.
        placeEventDispatcher = new PlaceEventDispatcher(eventsource);
        // The monitor has to exist before the attach calls below, which is why those handlers are
        // created first and connected afterwards.
        locationMonitor = new LocationMonitor(placeEventDispatcher, networkSensor, servicecoordinator, context, scheduler, timeProvider, locationSettings);
        (new WakeLocker(locationMonitor, MonitorType.LOCATION)).acquire(context);
        // Six of the ten handlers are attached to the monitor. placeSource, samplerecorder,
        // monitorhub and placeDetector are not.
        placedetectorlistener.attach(locationMonitor);
        sampletrigger.attach(locationMonitor);
        dwelltracker.attach(locationMonitor);
        placerecorder.attach(locationMonitor);
        clocklistener.attach(locationMonitor);
        exittracker.attach(locationMonitor);
        // One registered composite sends registry place updates first to placeDetector, then to
        // placedetectorlistener.
        placeListener = new CompositeListener(placeDetector, placedetectorlistener);
        placeregistry.register(placeListener);
        currentLocation.addListener(primarySensor);
    }

    /**
     * Each call builds a new gate and a new receiver, registers the receiver for the airplane-mode
     * broadcast, and replaces the dispatcher's monitor, so an earlier receiver stays registered.
     * The location monitor comes from the locationbuilder argument, while the sensor controller
     * and the dispatcher come from this instance.
     */
    public final AirplaneModeAwareMonitor getLocationMonitor(Context context, LocationBuilder locationbuilder, SettingsStore settingsstore)
    {
        context.getSystemService("location");
        AirplaneModeAwareMonitor airplanemodeawaremonitor = new AirplaneModeAwareMonitor(context, locationbuilder.locationMonitor, networkSensor, settingsstore);
        AirplaneModeBroadcastReceiver airplanemodebroadcastreceiver = new AirplaneModeBroadcastReceiver(airplanemodeawaremonitor);
        IntentFilter intentfilter = new IntentFilter("android.intent.action.AIRPLANE_MODE");
        context.registerReceiver(airplanemodebroadcastreceiver, intentfilter);
        placeEventDispatcher.setMonitor(airplanemodeawaremonitor);
        return airplanemodeawaremonitor;
    }

    public final LocationSource getCurrentLocation()
    {
        if (currentLocation == null)
        {
            throw new IllegalStateException("Current Location must be initialized when LocationBuilder is created");
        } else
        {
            return currentLocation;
        }
    }

    public final PlaceEventDispatcher getPlaceEventDispatcher()
    {
        return placeEventDispatcher;
    }

    /**
     * Only the battery sensor is paused and resumed here. Location and network sensing follow the
     * airplane-mode monitor instead.
     */
    public final void pause()
    {
        batterySensor.pause();
    }

    public final void resume()
    {
        batterySensor.resume();
    }
}
