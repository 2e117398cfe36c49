package org.apache.kafka.clients.mapr;

import org.apache.kafka.common.KafkaException;

/** Stand-in: makes an instance of a class named at run time, through the given constructor. */
public class GenericHFactory<T> {

  @SuppressWarnings("unchecked")
  public T getImplementorInstance(String className, Object[] args, Class<?>[] types) {
    try {
      return (T) Class.forName(className).getDeclaredConstructor(types).newInstance(args);
    } catch (ReflectiveOperationException e) {
      throw new KafkaException("Cannot make an instance of " + className, e);
    }
  }
}
