/*
 * Keeps one shared history of the most recent kills, newest first, capped at fifty entries.
 * AddKill records a kill only while the tutorial is not running. When the list is full, AddKill
 * drops the oldest entry from the tail before pushing the new one onto the head. GetLastKillsList
 * returns the live list, so readers get it in newest-first order without any sorting.
 */
package com.evdarix.tq;

import com.evdarix.tq.tutorial.TutorialManager;

import java.util.LinkedList;

public class LastKills
{

    /**
     * One kill: who killed whom, whether each side is a creature, an image id, and gender and race
     * codes for both sides.
     */
    public static class Kill
    {
        private long m_attackerId;
        private String m_attackerName;
        private long m_attackeeId;
        private String m_attackeeName;
        /**
         * Creation time in milliseconds; the list order comes from insertion, not from this value.
         */
        private long m_updateTime;
        private boolean m_isAttackerCreature;
        private boolean m_isAttackeeCreature;
        private int m_imageId;
        private int m_attackerGender;
        private int m_attackerRace;
        private int m_attackeeGender;
        private int m_attackeeRace;

        /**
         * If this constructor is called directly, the gender and race fields keep Java's default
         * of 0.
         */
        public Kill(long attackerId, String attackerName, long attackeeId, String attackeeName,
                boolean isAttackerCreature, boolean isAttackeeCreature, int imageId)
        {
            m_attackerId = attackerId;
            m_attackerName = attackerName;
            m_attackeeId = attackeeId;
            m_attackeeName = attackeeName;
            m_updateTime = System.currentTimeMillis();
            m_isAttackerCreature = isAttackerCreature;
            m_isAttackeeCreature = isAttackeeCreature;
            m_imageId = imageId;
        }

        public Kill(long attackerId, String attackerName, long attackeeId, String attackeeName,
                boolean isAttackerCreature, boolean isAttackeeCreature, int imageId, int attackerGender,
                int attackerRace, int attackeeGender, int attackeeRace)
        {

            // Chains to the shorter constructor so the shared fields and the timestamp are set in
            // one place, then adds the gender and race codes.
            this(attackerId, attackerName, attackeeId, attackeeName, isAttackerCreature, isAttackeeCreature, imageId);
            m_attackerGender = attackerGender;
            m_attackerRace = attackerRace;
            m_attackeeGender = attackeeGender;
            m_attackeeRace = attackeeRace;
        }

        public int GetImageId()
        {
            return m_imageId;
        }

        public int GetAttackerGender()
        {
            return m_attackerGender;
        }

        public int GetAttackerRace()
        {
            return m_attackerRace;
        }

        public int GetAttackeeGender()
        {
            return m_attackeeGender;
        }

        public int GetAttackeeRace()
        {
            return m_attackeeRace;
        }

        public boolean IsAttackerCreature()
        {
            return m_isAttackerCreature;
        }

        public boolean IsAttackeeCreature()
        {
            return m_isAttackeeCreature;
        }

        public long GetAttackerId()
        {
            return m_attackerId;
        }

        public String GetAttackerName()
        {
            return m_attackerName;
        }

        public long GetAttackeeId()
        {
            return m_attackeeId;
        }

        public String GetAttackeeName()
        {
            return m_attackeeName;
        }

        public long GetUpdateTime()
        {
            return m_updateTime;
        }
    }

    public static LastKills GetInstance()
    {
        if (m_instance == null)
            m_instance = new LastKills();
        return m_instance;
    }

    private LinkedList<Kill> m_killsList;
    private static LastKills m_instance;
    /**
     * With 50 kills stored, adding a 51st removes the oldest one first, so the size stays at 50.
     */
    private final static int MAX_NUMBER_OF_KILLS = 50;

    private LastKills()
    {
        m_killsList = new LinkedList<Kill>();
    }

    public LinkedList<Kill> GetLastKillsList()
    {
        return m_killsList;
    }

    public void Clear()
    {
        if (m_killsList != null)
        {
            m_killsList.clear();
        }
    }

    public void AddKill(long attackerId, String attackerName, long attackeeId, String attackeeName,
            boolean isAttackerCreature, boolean isAttackeeCreature, int imageId, int attackerGender, int attackerRace, int attackeeGender, int attackeeRace)
    {
        // Kills that happen during the tutorial are dropped entirely rather than kept for later.
        if (TutorialManager.GetInstance().IsRunning() == false)
        {
            if (m_killsList.size() == MAX_NUMBER_OF_KILLS)
            {

                // The tail holds the oldest kill because new kills are always added at the head.
                m_killsList.removeLast();
            }
            m_killsList.addFirst(new Kill(attackerId, attackerName, attackeeId, attackeeName, isAttackerCreature, isAttackeeCreature, 
                    imageId, attackerGender, attackerRace, attackeeGender, attackeeRace));
        }

    }
}
