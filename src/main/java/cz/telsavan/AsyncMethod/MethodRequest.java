package cz.telsavan.AsyncMethod;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Wrapper for any method invocation.
 * From {@link cz.telsavan.AsyncMethod.MethodRequest.Builder Builder} it obtains
 * class name, method name, argument class types, and arguments values,
 * by which is possible to construct a method call by invoking its {@link #invoke() invoke} method.
 * <br />
 * Also, N.B. it is possible to set cancel flag to {@link #cancel() cancel} the method invocation
 * before it starts.
 * <br />
 * There are two possible ways it can be run:
 *  	<ul><li>in a single shared thread ({@link #run(ReturnListener) run})</li>
 * 			<li>in its own thread ({@link #runInOwnThread(ReturnListener) runInOwnThread})</li>
 * 		</ul>
 */
public class MethodRequest<T> {

	/**
	 * Builder of {@link MethodRequest}.
	 * 
	 * In example below is instantiated a Calc object and call its add method
	 * which accepts two int values as parameter. Results is received in
	 * {@link ReturnListener}.
	 * <p>
	 * N.B. Although generic return type T is specified by the Builder
	 * parameter, the method in question must have same return type.
	 * <p>
	 * Following snippet of code demonstrates how to use this class:
	 * 
	 * <pre>
	 * public class Calc {
	 * 
	 * 	public int add(int a, int b) {
	 * 		return a + b;
	 * 	}
	 * }
	 * 
	 * MethodRequest&lt;Integer&gt; request = new Builder&lt;Integer&gt;()
	 * 				.setInstance(new Calc())
	 * 				.setMethod(&quot;add&quot;)
	 * 				.addArgument(2)
	 * 				.addArgument(3)
	 * 				.build();
	 * 
	 * request.run(new ReturnListener&lt;Integer&gt;() {
	 * 
	 * 		public void onReturn(Integer result) {
	 * 			// something with result
	 * 		}
	 * 
	 * 		public void onError(Exception ex) {
	 * 			// something with exception
	 * 		}
	 * 	});
	 * </pre>
	 * 
	 * addArgument methods are overloaded which works for objects and primitive types too
	 * helping to avoid unnecessary casting.
	 * 
	 * @see MethodRequest
	 * @param <T> type of method return value
	 */
	public static class Builder<T> {
		private String className = null;
		private String methodName = null;
		private Object instance = null;
		/**
		 * Kept in parallel: entry i of argsClassList is the declared type of entry i of argsList.
		 */
		private List<Class<?>> argsClassList = new ArrayList<Class<?>>();
		private List<Object> argsList = new ArrayList<Object>();

		/**
		 * creates new {@link MethodRequest} with parameters set by its methods
		 * 
		 * @return new object
		 */
		public MethodRequest<T> build() {

			// The class comes from setClass or setInstance, whichever was called last.
			if (className == null) {
				throw new RuntimeException("You MUST set class!");
			}

			if (methodName == null || methodName.isEmpty()) {
				throw new RuntimeException("You MUST set method name!");
			}

			// precreate object arguments field
			Object[] argsObj = argsList.toArray();

			// precreate class argumentes field
			Class<?>[] argsCls = new Class<?>[argsClassList.size()];
			for (int i = 0; i < argsCls.length; i++) {
				argsCls[i] = argsClassList.get(i);
			}

			// create new instance of MethodRequest with argument list
			return new MethodRequest<T>(className, methodName, instance, argsCls, argsObj);
		}

		/**
		 * Specifies the class whose instance we want to call
		 * 
		 * @param cl
		 *            the class with required method
		 * @return the builder for easy combining
		 */
		public Builder setClass(Class<?> cl) {
			// Without setInstance the instance stays null. Only static methods can then be
			// invoked, because Method.invoke needs a receiver for instance methods.
			this.className = cl.getName();
			return this;
		}

		/**
		 * Specifies the attempted method
		 * 
		 * @param name
		 *            of the attempted method
		 * @return the builder for easy combining
		 */
		public Builder setMethod(String name) {
			this.methodName = name;
			return this;
		}

		/**
		 * Specifies the instance which we want to call
		 * 
		 * @param obj
		 *            of wanted method
		 * @return the builder for easy combining
		 */
		public Builder setInstance(Object obj) {
			this.instance = obj;
			// The lookup uses the runtime class of obj, and getMethod finds only public methods.
			this.className = obj.getClass().getName();
			return this;
		}

		/**
		 * Add method argument to this request
		 * 
		 * @param cls
		 *            class of the argument
		 * @param obj
		 *            the argument value
		 * @return the builder for easy combining
		 */
		public Builder addArgument(Class<?> cls, Object obj) {
			// For other types, cls must equal the declared parameter type exactly. getMethod does
			// not match a subclass or an interface it implements.
			this.argsClassList.add(cls);
			this.argsList.add(obj);
			return this;
		}

		/**
		 * Add method argument to this request
		 * 
		 * @param arg
		 *            the new argument
		 * @return the builder for easy combining
		 */
		public Builder addArgument(char arg) {
			// Primitive overloads record the primitive class, so addArgument(2) matches a
			// parameter declared int. addArgument(Integer.valueOf(2)) matches only Integer.
			this.argsClassList.add(char.class);
			this.argsList.add(arg);
			return this;
		}

		/**
		 * Add method argument to this request
		 * 
		 * @param arg
		 *            the new argument
		 * @return the builder for easy combining
		 */
		public Builder addArgument(Character arg) {
			this.argsClassList.add(Character.class);
			this.argsList.add(arg);
			return this;
		}

		/**
		 * Add method argument to this request
		 * 
		 * @param arg
		 *            the new argument
		 * @return the builder for easy combining
		 */
		public Builder addArgument(CharSequence arg) {
			// A String literal picks the String overload, not this one. This overload only matches
			// parameters declared as CharSequence.
			this.argsClassList.add(CharSequence.class);
			this.argsList.add(arg);
			return this;
		}

		/**
		 * Add method argument to this request
		 * 
		 * @param arg
		 *            the new argument
		 * @return the builder for easy combining
		 */
		public Builder addArgument(String arg) {
			this.argsClassList.add(String.class);
			this.argsList.add(arg);
			return this;
		}

		/**
		 * Add method argument to this request
		 * 
		 * @param arg
		 *            the new argument
		 * @return the builder for easy combining
		 */
		public Builder addArgument(byte arg) {
			this.argsClassList.add(byte.class);
			this.argsList.add(arg);
			return this;
		}

		/**
		 * Add method argument to this request
		 * 
		 * @param arg
		 *            the new argument
		 * @return the builder for easy combining
		 */
		public Builder addArgument(Byte arg) {
			this.argsClassList.add(Byte.class);
			this.argsList.add(arg);
			return this;
		}

		/**
		 * Add method argument to this request
		 * 
		 * @param arg
		 *            the new argument
		 * @return the builder for easy combining
		 */
		public Builder addArgument(int arg) {
			this.argsClassList.add(int.class);
			this.argsList.add(arg);
			return this;
		}

		/**
		 * Add method argument to this request
		 * 
		 * @param arg
		 *            the new argument
		 * @return the builder for easy combining
		 */
		public Builder addArgument(Integer arg) {
			this.argsClassList.add(Integer.class);
			this.argsList.add(arg);
			return this;
		}

		/**
		 * Add method argument to this request
		 * 
		 * @param arg
		 *            the new argument
		 * @return the builder for easy combining
		 */
		public Builder addArgument(long arg) {
			this.argsClassList.add(long.class);
			this.argsList.add(arg);
			return this;
		}

		/**
		 * Add method argument to this request
		 * 
		 * @param arg
		 *            the new argument
		 * @return the builder for easy combining
		 */
		public Builder addArgument(Long arg) {
			this.argsClassList.add(Long.class);
			this.argsList.add(arg);
			return this;
		}

		/**
		 * Add method argument to this request
		 * 
		 * @param arg
		 *            the new argument
		 * @return the builder for easy combining
		 */
		public Builder addArgument(float arg) {
			this.argsClassList.add(float.class);
			this.argsList.add(arg);
			return this;
		}

		/**
		 * Add method argument to this request
		 * 
		 * @param arg
		 *            the new argument
		 * @return the builder for easy combining
		 */
		public Builder addArgument(Float arg) {
			this.argsClassList.add(Float.class);
			this.argsList.add(arg);
			return this;
		}

		/**
		 * Add method argument to this request
		 * 
		 * @param arg
		 *            the new argument
		 * @return the builder for easy combining
		 */
		public Builder addArgument(double arg) {
			this.argsClassList.add(double.class);
			this.argsList.add(arg);
			return this;
		}

		/**
		 * Add method argument to this request
		 * 
		 * @param arg
		 *            the new argument
		 * @return the builder for easy combining
		 */
		public Builder addArgument(Double arg) {
			this.argsClassList.add(Double.class);
			this.argsList.add(arg);
			return this;
		}

		/**
		 * Add method argument to this request
		 * 
		 * @param arg
		 *            the new argument
		 * @return the builder for easy combining
		 */
		public Builder addArgument(boolean arg) {
			this.argsClassList.add(boolean.class);
			this.argsList.add(arg);
			return this;
		}

		/**
		 * Add method argument to this request
		 * 
		 * @param arg
		 *            the new argument
		 * @return the builder for easy combining
		 */
		public Builder addArgument(Boolean arg) {
			this.argsClassList.add(Boolean.class);
			this.argsList.add(arg);
			return this;
		}
	}

	/** Creates with all necessary arguments to {@link #invoke() invoke} method. */
	public MethodRequest(String className, String methodName, Object instance, Class<?>[] argsClass, Object[] args) {
		this.className = className;
		this.methodName = methodName;
		this.instance = instance;
		this.args = args;
		this.argsClass = argsClass;
	}

	private String className = null;
	private String methodName = null;
	private Object instance = null;
	private Object[] args;
	private Class<?>[] argsClass;

	/**
	 * Volatile so that a cancel from the main thread is seen by the worker thread.
	 */
	private volatile boolean isCancelled = false;

	/**
	 * Invoke the method with field defined parameters and return its return value.
	 * 
	 * @return value of invoked method
	 * @throws Exception
	 */
	T invoke() throws Exception {
		// Class and method are looked up at every call on the worker thread. A bad name therefore
		// reaches onError, not build().
		Class<?> cl = Class.forName(className);
		Method method = cl.getMethod(methodName, argsClass);
		try {
			@SuppressWarnings("unchecked")
			T result = (T) method.invoke(instance, args);
			return result;
		} catch (InvocationTargetException e) {
			Throwable t = e.getTargetException();
			// Unwraps the method's own exception for the listener. Errors stay wrapped in the
			// InvocationTargetException.
			if (t != null && t instanceof Exception) {
				throw (Exception) t;
			} else {
				throw e;
			}
		}
	}

	/** Sets the flag to cancel state. So it is possible to cancel the call before its run. */
	public void cancel() {
		// Cancelling does not interrupt a running call. It only prevents a start or the delivery
		// of the result.
		isCancelled = true;
	}

	/** Returns flag value. */
	public boolean isCancelled() {
		return isCancelled;
	}

	/** Runs in a single shared thread. */
	public void run(ReturnListener<T> resultListener) {
		MethodInvocationTask<T> task = getInvocationTask(resultListener);
		// All run() requests share one worker thread in submission order, so one slow call delays
		// the others.
		SingleThreadExecutor singleThreadExecutor = SingleThreadExecutor.getInstance();
		singleThreadExecutor.enqueue(task);
	}

	/** Runs in its own generic thread. */
	public void runInOwnThread(ReturnListener<T> resultListener) {
		MethodInvocationTask<T> task = getInvocationTask(resultListener);
		task.start();
	}

	/** Creates a task that reports to the given {@link ReturnListener} on the main thread. */
	public MethodInvocationTask<T> getInvocationTask(ReturnListener<T> resultListener) {
		// Callbacks always go to the main thread, whichever thread created the task.
		Handler handler = new Handler(Looper.getMainLooper());
		return new MethodInvocationTask<T>(this, resultListener, handler);
	}
	
}
