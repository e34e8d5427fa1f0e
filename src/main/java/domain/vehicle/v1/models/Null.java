package domain.vehicle.v1.models;

/**
 * An empty message, for requests that carry no data.
 */
public class Null {
}
