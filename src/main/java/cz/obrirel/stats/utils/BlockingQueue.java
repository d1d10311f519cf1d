package cz.obrirel.stats.utils;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeoutException;

/**
 * Jednoducha implementace blokujici fronty implementovana na zaklade spoleceneho zamku. Zjednodusuje
 * implementaci vetsiny producent-consumer vlaken. <br>
 * Metoda pop vzdy bud vraci prvek fronty, nebo ceka! (pokud neni nastaven
 * timeout)
 */
public class BlockingQueue<T> {

    /**
     * Konstanta reprezentujici hodnotu timeout == null
     */
    public static final int NO_TIMEOUT = -1;

    /**
     * With Integer.MAX_VALUE, the size checks in insert and insertWeak take effect only at that
     * count.
     */
    private static final int MAX_SIZE = Integer.MAX_VALUE;

    private int timeout = NO_TIMEOUT;
    private final LinkedList<T> items = new LinkedList<T>();
    private volatile boolean isClosed = false;

    public T getFirst() throws IOException, TimeoutException {
        return first(false);
    }

    public T popFirst() throws IOException, TimeoutException {
        return first(true);
    }
    
    /**
     * Vrati prvni prvek fronty (pripadne jej odstrani), nebo kdyz je fronta prazdna,
     * bud ceka na dalsi objekt, nebo pokud je nastaven timeout, hodi vyjimku
     * 
     * @param pRemove zda se ma prvek z fronty odstranit
     * @return prvni prvek ve fronte
     * @throws IOException v pripade, ze je fronta uzavrena
     * @throws TimeoutException v pripade, ze je nastaven timeout a fronta je po dobu timeoutu
     *             prazdna
     */
    private T first(boolean pRemove) throws IOException, TimeoutException {
        // All state, including isClosed, is guarded by the items monitor, which is also the object
        // waited on and notified.
        synchronized (items) {

            // zjisteni pripadneho uzavreni fronty
            if (isClosed) {
                throw new IOException("Queue is closed!");
            }

            // The timeout is read once per call, so setTimeout during a wait does not change it.
            // Java's wait(0) waits without limit, so a timeout of 0 blocks like NO_TIMEOUT.
            int timeLeft = this.timeout;
            long deadline = System.currentTimeMillis() + timeLeft;
            while (items.isEmpty()) {
                try {
                    // pokud je nastaven timeout, ceka se nejvyse po tuto dobu,
                    // jinak se ceka bez omezeni
                    if (timeLeft != NO_TIMEOUT) {
                    	items.wait(timeLeft);
                    } else {
                    	items.wait();
                    }

                    // detekuju, zda se nenastavil flag
                    if (isClosed) {
                        throw new IOException("Queue is closed!");
                    }
                    
                    // pokud je fronta po probuzeni stale prazdna a je nastaven
                    // timeout, vyhodi se TimeoutException
                    if (items.isEmpty() && timeLeft != NO_TIMEOUT) {
                        long remaining = deadline - System.currentTimeMillis();
                        if (timeLeft == 0 || remaining <= 0) {
                            throw new TimeoutException("Timeout elapsed!");
                        }
                        timeLeft = (int) remaining;
                    }

                } catch (InterruptedException ex) {
                    // vlakno bylo preruseno, ceka se dal
                }

                // detekuju, zda se nenastavil flag
                if (isClosed) {
                    throw new IOException("Queue is closed!");
                }
            }

            return (pRemove) ? items.removeFirst() : items.getFirst();

        }
    }

    /**
     * Prida dany objekt na konec fronty, pokud je fronta plna, odstrani nejstarsi objekt
     * 
     * @param pObject vkladany objekt
     */
    public void insert(T pObject) {

        synchronized (items) {

            if (items.size() == MAX_SIZE) {
                items.removeFirst(); // pokud je plna, zbavi se nejstarsiho
                                        // prvku
            }

            items.addLast(pObject);
            // notifyAll wakes every waiter. getFirst callers do not remove the item, so several of
            // them may see the same one.
            items.notifyAll();

        }

    }

    /**
     * Prida dany objekt na konec fronty, pokud je plna, objekt se zahodi!
     * 
     * @param pObject vkladany objekt
     * @return true, pokud byl objekt vlozen
     */
    public boolean insertWeak(T pObject) {

        synchronized (items) {

            if (items.size() == MAX_SIZE) {
                return false;
            }

            items.addLast(pObject);
            items.notifyAll();
            return true;
        }

    }

    /**
     * Odstrani prvni vyskyt daneho objektu z fronty
     * 
     * @param pObject odstranovany objekt
     */
    public void remove(T pObject) {
        synchronized (items) {
            items.removeFirstOccurrence(pObject);
        }
    }

    /**
     * Zavre frontu. Vsechna cekajici vlakna jsou probuzena a dostanou IOException.
     */
    public void close() {
        synchronized (items) {
            // Closing is permanent: every later getFirst or popFirst throws IOException, even
            // while items remain.
            this.isClosed = true;
            items.notifyAll();
        }
    }

    /**
     * Zkopiruje aktualni obsah fronty do noveho seznamu. Fronta se nemeni.
     * @return Seznam obsahujici objekty ve fronte.
     */
    public List<T> drainTo() {
        synchronized (items) {
        	List<T> lCurrent = new LinkedList<T>();
        	for (T bJectaye : items) { /* Prekopiruju vsechny pritomne objekty */
        		lCurrent.add(bJectaye);
			}
            return lCurrent;
        }
    }
    
    /**
     * Nastavi timeout (zda bude fronta cekat ze nejakou promennou dobu nebo nikoliv)
     * 
     * @param pTimeout
     */
    public void setTimeout(int pTimeout) {
        synchronized (items) {
            this.timeout = pTimeout;
        }
    }
}
