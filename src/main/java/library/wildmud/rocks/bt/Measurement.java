package library.wildmud.rocks.bt;

/**
 * One reading of a device, as GattEventReceiver decodes it: a heart rate, a crew SOS notify
 * packet or a jacket status packet.
 */
public class Measurement {
    // Heart-rate strap
    public float heartRate;

    // Notify packet (crew SOS)
    public String crewName;
    public boolean sos;
    public float latitude;
    public float longitude;
    public boolean flag1, flag2, flag3, flag4, flag5, flag6;

    // Status packet
    public int sequence;
    public float voltage;
    public float temperature;
    public float temperatureSetting;
    public int status;
    public boolean temperatureController;
    public boolean light;
    public boolean camera;
    public boolean buzzerOn;
    public int heating;
    public boolean stopped;
}
